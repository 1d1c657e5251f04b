package com.pelvivio.trackzero.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelvivio.trackzero.location.GnssRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withTimeoutOrNull

// Estado de la pantalla "crear pista" para sus manejadores.
internal fun readManualNombre(nombre: MutableState<String>): String = nombre.value
internal fun readManualLat(lat: MutableState<Double>): Double = lat.value
internal fun readManualLon(lon: MutableState<Double>): Double = lon.value
internal fun setManualStatus(status: MutableState<String>, s: String) { status.value = s }
internal fun setManualBusy(busy: MutableState<Boolean>, b: Boolean) { busy.value = b }
internal fun readRecorderNombre(nombre: MutableState<String>): String = nombre.value
internal fun setRecorderStatus(status: MutableState<String>, s: String) { status.value = s }
internal fun setRecorderBusy(busy: MutableState<Boolean>, b: Boolean) { busy.value = b }

/** Posición actual (primer fix del GPS, 30 s como máximo) para el modo manual. */
suspend fun fetchLocation(ctx: Context, lat: MutableState<Double>, lon: MutableState<Double>, acc: MutableState<Float>, status: MutableState<String>) {
    status.value = "Buscando GPS…"
    val loc = withTimeoutOrNull(30_000) { runCatching { GnssRepository(ctx).locationUpdates().first() }.getOrNull() }
    if (loc == null) { status.value = "Sin señal GPS"; return }
    lat.value = loc.latitude; lon.value = loc.longitude; acc.value = loc.accuracy
    status.value = "Ubicación lista (±${loc.accuracy.toInt()} m)"
}

/** Graba la traza [lat, lon] con cada fix mientras [recording] siga activo. */
suspend fun collectTrack(
    gnss: GnssRepository, pts: SnapshotStateList<DoubleArray>,
    curLat: MutableState<Double?>, curLon: MutableState<Double?>,
    acc: MutableState<Float?>, speed: MutableState<Double?>, recording: MutableState<Boolean>,
) {
    gnss.locationUpdates().takeWhile { recording.value }.collect { loc ->
        curLat.value = loc.latitude; curLon.value = loc.longitude
        acc.value = loc.accuracy; speed.value = loc.speed * 3.6
        pts += doubleArrayOf(loc.latitude, loc.longitude)
    }
}
