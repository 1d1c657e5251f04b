/*
 * Sends the profile form's non-blank fields to the server in one updateMe call and reports the
 * outcome through the msg and busy states passed in.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App

/** Envía al servidor los campos del perfil que no estén vacíos. */
internal suspend fun savePerfil(
    nombre: MutableState<String>,
    apodo: MutableState<String>,
    idioma: MutableState<String>,
    unidades: MutableState<String>,
    emergNombre: MutableState<String>,
    emergTel: MutableState<String>,
    sangre: MutableState<String>,
    licencia: MutableState<String>,
    seguro: MutableState<String>,
    msg: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Blank values are filtered out, so an apodo of "  " is left out of the map entirely.
        App.api.updateMe(
            mapOf(
                "nombre" to nombre.value, "apodo" to apodo.value,
                "idioma" to idioma.value, "unidades" to unidades.value,
                "contacto_emergencia_nombre" to emergNombre.value,
                "contacto_emergencia_tel" to emergTel.value,
                "tipo_sangre" to sangre.value,
                "num_licencia" to licencia.value,
                "num_seguro" to seguro.value,
            ).filterValues { it.isNotBlank() },
        )
        // Either way, busy is reset to false in the finally block.
        msg.value = "Guardado ✓"
    } catch (e: Exception) { msg.value = "Error: ${e.message}" } finally { busy.value = false }
}
