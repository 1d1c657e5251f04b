/*
 * Creates an autodromo positioned at the first recorded point, then smooths the entire recorded
 * trace and hands it to the caller. Each point array stores latitude at index 0 and longitude at
 * index 1. A missing autodromo, or any failure, is reported through the status state, and busy is
 * cleared in every case.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.Autodromo
import com.pelvivio.trackzero.data.api.CreateAutodromoRequest
import com.pelvivio.trackzero.timing.LatLon
import com.pelvivio.trackzero.timing.TrackSmoother
import java.util.TimeZone

suspend fun createRecordedAutodromo(
    pts: SnapshotStateList<DoubleArray>,
    onCreatedWithTrace: (Autodromo, List<List<Double>>) -> Unit,
    nombre: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // On an empty list, first() throws NoSuchElementException, so the catch below reports it
        // and no request is sent.
        val start = pts.first()
        val created = App.api.createAutodromo(
            CreateAutodromoRequest(
                nombre = readRecorderNombre(nombre).trim(),
                lat = start[0],
                lon = start[1],
                timezone = TimeZone.getDefault().id,
            ),
        )
        val a = created.autodromo
        if (a != null) {
            // Suaviza la traza grabada antes de entregarla.
            val cleaned = TrackSmoother.process(pts.map { LatLon(it[0], it[1]) })
            val trace = cleaned.map { listOf(it.lon, it.lat) }   // pares [lon, lat]
            onCreatedWithTrace(a, trace)
        } else {
            setRecorderStatus(status, "Creada; búscala en la lista.")
        }
    } catch (e: Exception) {
        setRecorderStatus(status, "No se pudo crear: ${e.message}")
    } finally {
        // This runs in finally, so it is reached after success, after a null autodromo and after
        // any caught exception.
        setRecorderBusy(busy, false)
    }
}
