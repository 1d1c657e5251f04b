/*
 * Posts one flag type for the given session through the shared API and writes a success or error
 * text into msg.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState

import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.BanderaBody
import com.pelvivio.trackzero.data.api.SesionActiva

internal suspend fun controlCarreraEnviarBandera(
    sesion: SesionActiva,
    tipo: String,
    msg: MutableState<String?>,
) {
    try {
        App.api.setBandera(sesion.sesionId, BanderaBody(tipo))
        // The confirmation names the session's event, not its id.
        controlCarreraSetMsg(msg, "Bandera $tipo enviada a ${sesion.evento}")
    } catch (e: Exception) {
        controlCarreraSetMsg(msg, "Error: ${e.message}")
    }
}
