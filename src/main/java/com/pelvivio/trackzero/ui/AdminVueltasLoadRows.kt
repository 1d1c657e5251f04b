/*
 * Suspending wrapper that reloads the review list by delegating to adminVueltasLoad with the same
 * three shared states.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.data.api.RevisionRow

/** Recarga el listado de revisión. */
suspend fun adminVueltasLoadRows(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    rows: MutableState<List<RevisionRow>?>,
) {
    adminVueltasLoad(loading, error, rows)
}
