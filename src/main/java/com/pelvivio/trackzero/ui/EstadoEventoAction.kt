/*
 * A no-argument callback that, when invoked, launches a coroutine in scope to switch an event
 * between published and draft through the API, then reloads the list.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.MisEvento
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EstadoEventoAction(
        private val scope: CoroutineScope,
        private val evento: MisEvento,
        private val pub: Boolean,
        private val loading: MutableState<Boolean>,
        private val eventos: MutableState<List<MisEvento>>,
        private val msg: MutableState<String?>
) : Function0<Unit> {
  override fun invoke() {
    scope.launch {
      try {
        // Un evento publicado vuelve a borrador; uno en borrador se publica
        App.api.actualizarEvento(evento.id, mapOf("estado" to (if (pub) "borrador" else "publicado")))
        // The reload runs only after a successful update; a failure just sets the error message.
        reload(loading, eventos, msg)
      } catch (t: Throwable) {
        setMsg(msg, "Error: ${t.message}")
      }
    }
  }
}
