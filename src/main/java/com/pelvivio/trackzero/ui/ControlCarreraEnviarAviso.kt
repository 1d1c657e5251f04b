/*
 * Sends a push notice built from the title and body states through the shared API, writes the
 * outcome into avisoMsg, and always clears busy afterwards.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState

import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.AvisoBody

internal suspend fun controlCarreraEnviarAviso(
    titulo: MutableState<String>,
    cuerpo: MutableState<String>,
    avisoMsg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val r = App.api.enviarAviso(
            AvisoBody(
                titulo = controlCarreraTitulo(titulo).trim(),
                cuerpo = controlCarreraCuerpo(cuerpo).trim(),
            )
        )
        // A response with sent false becomes a failure text, using the server's reason or a fixed
        // fallback when reason is null.
        val s = if (r.sent) "Aviso enviado ✓"
        else "Aviso no enviado: ${r.reason ?: "push no configurado"}"
        controlCarreraSetAvisoMsg(avisoMsg, s)
    } catch (e: Exception) {
        controlCarreraSetAvisoMsg(avisoMsg, "Error: ${e.message}")
    } finally {
        // The finally block runs after success or any caught Exception, so busy always ends false.
        controlCarreraSetBusy(busy, false)
    }
}
