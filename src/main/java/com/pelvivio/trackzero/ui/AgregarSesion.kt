/*
 * Posts one session for an event day through the API, then records a display line and a status
 * message; failures only set the message.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.SesionReq

internal suspend fun agregarSesion(
    eid: Long, diaId: Long, st: String, nom: String, hits: Int,
    sesiones: SnapshotStateList<String>, msg: MutableState<String?>,
) {
    try {
        App.api.addSesion(eid, SesionReq(
            eventoDiaId = diaId, tipo = st,
            nombre = nom.ifBlank { null },
            hits = hits,
        ))
        // Runs only after the call succeeds; a blank name is sent as null but still shows here as
        // empty text.
        sesiones += "$nom ($st) ×$hits hits"
        msg.value = "Sesión agregada"
    } catch (e: Exception) { msg.value = "Error sesión: ${e.message}" }
}
