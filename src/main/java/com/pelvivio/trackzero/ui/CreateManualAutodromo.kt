/*
 * Builds a create request from the manual name, latitude and longitude states plus the device's
 * default time zone ID, and sends it to the API. The returned autodromo goes to onCreated; when
 * the response has none, or the call fails, the outcome is written to the status state.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.Autodromo
import com.pelvivio.trackzero.data.api.CreateAutodromoRequest
import java.util.TimeZone

suspend fun createManualAutodromo(
    nombre: MutableState<String>,
    lat: MutableState<Double>,
    lon: MutableState<Double>,
    onCreated: (Autodromo) -> Unit,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val created = App.api.createAutodromo(
            CreateAutodromoRequest(
                nombre = readManualNombre(nombre).trim(),
                lat = readManualLat(lat),
                lon = readManualLon(lon),
                timezone = TimeZone.getDefault().id,
            ),
        )
        val a = created.autodromo
        if (a != null) {
            onCreated(a)
        } else {
            setManualStatus(status, "Creada; búscala en la lista.")
        }
    } catch (e: Exception) {
        setManualStatus(status, "No se pudo crear: ${e.message}")
    } finally {
        // Because this is in finally, busy is set to false on success, on a null autodromo and on
        // any caught exception.
        setManualBusy(busy, false)
    }
}
