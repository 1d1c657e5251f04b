/*
 * Asks the shared API to clear every flag of the given session and reports the result in msg.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState

import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.SesionActiva

internal suspend fun controlCarreraLimpiarBanderas(
    sesion: SesionActiva,
    msg: MutableState<String?>,
) {
    try {
        App.api.clearBanderas(sesion.sesionId)
        controlCarreraSetMsg(msg, "Banderas limpiadas")
    } catch (e: Exception) {
        // On failure, msg shows the exception's message.
        controlCarreraSetMsg(msg, "Error: ${e.message}")
    }
}
