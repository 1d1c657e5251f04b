/*
 * Moves enrollment ins to category cid on the server, reloads the event's enrolled list, and only
 * then reports the move using cn; any thrown failure is shown as an error message.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState

import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.Inscrito
import com.pelvivio.trackzero.data.api.MoverCatReq

/** Mueve a un piloto inscrito a otra categoría y recarga la lista. */
suspend fun moverInscrito(
    ins: Inscrito,
    cid: Long,
    onMsg: (String) -> Unit,
    cn: String,
    eventoId: Long,
    inscritos: MutableState<List<Inscrito>>,
) {
    runCatching {
        App.api.moverInscripcion(ins.inscripcionId, MoverCatReq(cid))
        reloadInscritos(eventoId, inscritos, onMsg)
        onMsg("Movido a $cn")
    }.onFailure { onMsg("Error: ${it.message}") }
}
