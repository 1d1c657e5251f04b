package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState

import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.Inscrito

/** Borra una categoría (sin pilotos) y recarga los inscritos. */
suspend fun borrarCategoria(
    cid: Long,
    onMsg: (String) -> Unit,
    eventoId: Long,
    inscritos: MutableState<List<Inscrito>>,
) {
    // Every failure here, including one in the reload, shows the has-pilots message.
    runCatching {
        App.api.deleteCategoria(cid)
        // Sent before the reload.
        onMsg("Categoría borrada")
        reloadInscritos(eventoId, inscritos, onMsg)
    }.onFailure { onMsg("No se borró: tiene pilotos (muévelos primero)") }
}
