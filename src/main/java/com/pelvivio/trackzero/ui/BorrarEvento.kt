/*
 * Deletes an event through the API and reports success or the error in msg.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.MisEvento

internal suspend fun borrarEvento(
        id: Long,
        msg: MutableState<String?>,
        borrarFor: MutableState<MisEvento?>,
        loading: MutableState<Boolean>,
        eventos: MutableState<List<MisEvento>>
) {
  try {
    App.api.eliminarEvento(id)
    setMsg(msg, "Evento borrado")
  } catch (t: Throwable) {
    setMsg(msg, "Error: ${t.message}")
  }
  // Reached on success or failure, so the selection is cleared and the list reloaded either way.
  setBorrarFor(borrarFor, null)
  reload(loading, eventos, msg)
}
