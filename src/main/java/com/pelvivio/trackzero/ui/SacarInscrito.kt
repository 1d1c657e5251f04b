package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState

import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.Inscrito

/** Saca a un piloto inscrito del evento (borra su inscripción) y recarga la lista. */
suspend fun sacarInscrito(
    ins: Inscrito,
    onMsg: (String) -> Unit,
    eventoId: Long,
    inscritos: MutableState<List<Inscrito>>,
) {
    // A reload failure also reaches onFailure, even after the removal call succeeded.
    runCatching {
        App.api.removeInscrito(ins.inscripcionId)
        // Sent before the reload, so a reload message may follow it.
        onMsg("Inscrito sacado del evento")
        reloadInscritos(eventoId, inscritos, onMsg)
    }.onFailure { onMsg("No se pudo sacar: ${it.message}") }
}
