package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState

import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.Inscrito
import retrofit2.HttpException

/** Borra una categoría (sin pilotos) y recarga los inscritos. */
suspend fun borrarCategoria(
    cid: Long,
    onMsg: (String) -> Unit,
    eventoId: Long,
    inscritos: MutableState<List<Inscrito>>,
) {
    // Only the server's 409 means the category has pilots; other failures show their own error.
    // The reload reports its own failure.
    runCatching {
        App.api.deleteCategoria(cid)
        // Sent before the reload.
        onMsg("Categoría borrada")
        reloadInscritos(eventoId, inscritos, onMsg)
    }.onFailure { onMsg(if ((it as? HttpException)?.code() == 409) "No se borró: tiene pilotos (muévelos primero)" else "No se borró: ${it.message}") }
}
