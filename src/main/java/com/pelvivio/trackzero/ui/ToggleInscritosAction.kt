/*
 * A no-argument callback that toggles which event's inscritos are shown, with inscritosDe holding
 * that event's id or null. Opening the panel fetches the event through manageEvento in a coroutine
 * and stores its categories in catsDe as id-name pairs.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.MisEvento
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleInscritosAction(
        private val evento: MisEvento,
        private val scope: CoroutineScope,
        private val inscritosDe: MutableState<Long?>,
        private val catsDe: MutableState<List<Pair<Long, String>>>,
        private val msg: MutableState<String?>
) : Function0<Unit> {
  override fun invoke() {
    // Si ya se muestran los inscritos de este evento, se ocultan; si no, se cargan sus categorías
    if (getInscritos(inscritosDe) == evento.id) {
      setInscritos(inscritosDe, null)
    } else {
      scope.launch {
        try {
          val resp = App.api.manageEvento(evento.id)
          setCats(catsDe, resp.evento.categorias.map { it.id to it.nombre })
          // This is set only after catsDe is filled and only on success; on error inscritosDe
          // keeps its previous value.
          setInscritos(inscritosDe, evento.id)
        } catch (t: Throwable) {
          setMsg(msg, "Error: ${t.message}")
        }
      }
    }
  }
}
