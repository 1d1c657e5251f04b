/*
 * Publishes the event by setting its estado field, reporting success or the exception message
 * through msg.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App

internal suspend fun publicarEvento(eid: Long, msg: MutableState<String?>) {
    try {
        App.api.actualizarEvento(eid, mapOf("estado" to "publicado"))
        msg.value = "¡Evento publicado! Ya aparece para los pilotos."
    } catch (e: Exception) { msg.value = "Error: ${e.message}" }
}
