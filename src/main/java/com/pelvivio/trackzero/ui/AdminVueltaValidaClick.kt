/*
 * Click handler that launches a coroutine in the given scope to set a revision row's lap validity
 * to `nuevo` through the API. It then reloads the admin list into the shared loading, error and
 * rows states.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.RevisionRow
import com.pelvivio.trackzero.data.api.ValidaBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AdminVueltaValidaClick(
    private val scope: CoroutineScope,
    private val row: RevisionRow,
    private val nuevo: Boolean,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val rows: MutableState<List<RevisionRow>?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                App.api.setVueltaValida(row.id, ValidaBody(nuevo))
                // The reload runs only after the update call returns; if that call throws, the
                // reload is skipped.
                adminVueltasLoad(loading, error, rows)
            } catch (e: Exception) {
                // The exception message is passed on and may be null.
                adminVueltasSetError(error, e.message)
            }
        }
    }
}
