/*
 * Shows a name field bound to the shared nombre state and a button that sends the trimmed name to
 * the API in a coroutine on the given scope, reporting the result through msg.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.pelvivio.trackzero.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the "Nombre" subsection: edit the event name and save it.
@Composable
internal fun ColumnScope.NombreSectionContent(
    scope: CoroutineScope,
    eid: Long,
    nombre: MutableState<String>,
    msg: MutableState<String?>,
) {
    formField("Nombre", nombre.value) { nombre.value = it }
    TzGhostButton("Guardar nombre", Modifier.fillMaxWidth()) {
        scope.launch {
            // runCatching also catches cancellation of the scope mid-request, which then shows as
            // an error message.
            runCatching {
                App.api.actualizarEvento(eid, mapOf("nombre" to nombre.value.trim()))
                msg.value = "Nombre actualizado"
            }.onFailure { msg.value = "Error: ${it.message}" }
        }
    }
}
