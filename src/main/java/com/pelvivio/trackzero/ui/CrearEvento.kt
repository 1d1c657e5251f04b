/*
 * Creates an event at the chosen autodromo from the trimmed name and type, stores the returned id
 * and NIP in caller state, and reports the outcome through msg.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.Autodromo
import com.pelvivio.trackzero.data.api.CreateEventoReq

internal suspend fun crearEvento(
    auto: MutableState<Autodromo?>,
    nombre: MutableState<String>,
    tipo: MutableState<String>,
    eventoId: MutableState<Long?>,
    carreraNip: MutableState<String?>,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // auto must be non-null here; otherwise the non-null assertion throws inside the try and
        // is reported as a failed creation.
        val r = App.api.crearEvento(
            CreateEventoReq(
                autodromoId = auto.value!!.id,
                nombre = nombre.value.trim(),
                tipo = tipo.value,
            ),
        )
        // A response without eventoId leaves eventoId and carreraNip untouched.
        if (r.eventoId != null) {
            eventoId.value = r.eventoId; carreraNip.value = r.carreraNip
            msg.value = "✓ Evento creado. Ahora agrega día(s), categorías y horarios, y publícalo."
        } else {
            msg.value = "No se pudo crear (respuesta vacía)."
        }
    } catch (e: Exception) {
        msg.value = "No se pudo crear: ${e.message ?: "revisa tu conexión"}"
    } finally {
        // Clears busy on success, empty response and exception alike.
        busy.value = false
    }
}
