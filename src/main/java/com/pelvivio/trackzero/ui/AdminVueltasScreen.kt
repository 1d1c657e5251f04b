package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.RevisionRow

/** Carga las vueltas en revisión; el error queda en [error]. */
internal suspend fun adminVueltasLoad(loading: MutableState<Boolean>, error: MutableState<String?>, rows: MutableState<List<RevisionRow>?>) {
    loading.value = true; error.value = null
    try { rows.value = App.api.vueltasRevision().vueltas } catch (e: Exception) { error.value = e.message ?: "Error" }
    loading.value = false
}

internal fun adminVueltasSetError(error: MutableState<String?>, msg: String?) { error.value = msg ?: "Error" }
