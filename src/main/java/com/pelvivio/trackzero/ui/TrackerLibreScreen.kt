/*
 * Builds the create-track flow in two modes chosen from a start menu: entering or locating
 * coordinates by hand, or recording a GPS trace. The top-level screen owns the mode, name, status
 * and busy states and passes them down, so both modes share one name field and one status line.
 * Location work runs in coroutines: fetchLocation takes a single fix with a timeout, and
 * collectTrack appends each fix to a point list until the recording flag turns off. On success the
 * manual mode reports a track with a null trace, and the recording mode passes on the trace its
 * handler supplies.
 */
package com.pelvivio.trackzero.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.data.api.Autodromo
import com.pelvivio.trackzero.location.GnssRepository
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale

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
    // Takes only the first fix. An error from the location flow and a 30 s wait with no fix both
    // give null and end in the no-signal message, leaving lat, lon and acc unchanged.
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
    // takeWhile reads the flag only when a fix arrives. After recording turns false, collection
    // ends at the next fix, which is dropped, rather than at once.
    gnss.locationUpdates().takeWhile { recording.value }.collect { loc ->
        curLat.value = loc.latitude; curLon.value = loc.longitude
        // Location speed is in m/s, and multiplying by 3.6 gives km/h, e.g. 10 m/s → 36 km/h.
        acc.value = loc.accuracy; speed.value = loc.speed * 3.6
        // Each point is a two-element array with latitude first. It is appended to a snapshot list
        // so the point count on screen recomposes.
        pts += doubleArrayOf(loc.latitude, loc.longitude)
    }
}

/** Crear pista: a mano (coordenadas, mi ubicación o una dirección) o grabando la traza con el GPS. */
@Composable
fun TrackerLibreScreen(onCreated: (Autodromo, List<List<Double>>?) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val mode = remember { mutableStateOf(TrackerMode.CHOOSER) }
    val nombre = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(TzBg)) {
        // Going back from a mode returns to the start menu; only from the menu does it leave the
        // screen.
        TzTopBar("Crear pista", { if (mode.value == TrackerMode.CHOOSER) onBack() else mode.value = TrackerMode.CHOOSER })
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (mode.value == TrackerMode.CHOOSER) {
                TzPrimaryButton("✍️ Manual", modifier = Modifier.fillMaxWidth()) { mode.value = TrackerMode.MANUAL }
                TzPrimaryButton("🛰️ Grabar con GPS", modifier = Modifier.fillMaxWidth()) { mode.value = TrackerMode.RECORD }
                // Ends the column content here, so the name field and the mode forms are not drawn
                // on the menu.
                return@Column
            }
            OutlinedTextField(nombre.value, { nombre.value = it }, Modifier.fillMaxWidth(), label = { Text("Nombre") }, singleLine = true)
            // The manual mode has no trace, so null is passed on.
            if (mode.value == TrackerMode.MANUAL) TrackerManual(ctx, nombre, status, busy) { a -> onCreated(a, null) }
            else TrackerRecord(ctx, nombre, status, busy) { a, trace -> onCreated(a, trace) }
            if (status.value.isNotEmpty()) Text(status.value, color = TzTextDim, fontSize = 12.sp)
        }
    }
}

@Composable
private fun TrackerManual(ctx: Context, nombre: MutableState<String>, status: MutableState<String>, busy: MutableState<Boolean>, onCreated: (Autodromo) -> Unit) {
    val scope = rememberCoroutineScope()
    val lat = remember { mutableStateOf(0.0) }
    val lon = remember { mutableStateOf(0.0) }
    val acc = remember { mutableStateOf(0f) }
    val latTxt = remember { mutableStateOf("") }
    val lonTxt = remember { mutableStateOf("") }
    val dir = remember { mutableStateOf("") }
    fun show() { latTxt.value = "%.6f".format(Locale.US, lat.value); lonTxt.value = "%.6f".format(Locale.US, lon.value) }
    // lat follows the text only when it parses. An unparsable entry keeps the last valid value,
    // while the button stays disabled because it checks the text itself.
    OutlinedTextField(latTxt.value, { latTxt.value = it; it.toDoubleOrNull()?.let { v -> lat.value = v } }, Modifier.fillMaxWidth(), label = { Text("Latitud") }, singleLine = true)
    OutlinedTextField(lonTxt.value, { lonTxt.value = it; it.toDoubleOrNull()?.let { v -> lon.value = v } }, Modifier.fillMaxWidth(), label = { Text("Longitud") }, singleLine = true)
    // show() runs after fetchManualLocation returns and rewrites both fields from whatever lat and
    // lon hold at that point.
    TzGhostButton("📍 Mi ubicación") { scope.launch { fetchManualLocation(ctx, lat, lon, acc, status); show() } }
    OutlinedTextField(dir.value, { dir.value = it }, Modifier.fillMaxWidth(), label = { Text("Dirección") }, singleLine = true)
    TzGhostButton("🔎 Buscar dirección") {
        // Called directly in the click handler, not in a coroutine. A null result leaves the
        // coordinates as they were.
        val a = locateAddress(ctx, dir.value)
        if (a == null) status.value = "Dirección no encontrada" else { lat.value = a.latitude; lon.value = a.longitude; show(); status.value = "Dirección encontrada" }
    }
    // Enabled only with a non-blank name, both text fields parseable and no creation already
    // running.
    TzPrimaryButton(if (busy.value) "Creando…" else "Crear pista", !busy.value && nombre.value.isNotBlank() && latTxt.value.toDoubleOrNull() != null && lonTxt.value.toDoubleOrNull() != null) {
        // Set before launching, so the button disables at once and a second tap cannot start
        // another creation.
        busy.value = true
        scope.launch { createManualAutodromo(nombre, lat, lon, onCreated, status, busy) }
    }
}

@Composable
private fun TrackerRecord(ctx: Context, nombre: MutableState<String>, status: MutableState<String>, busy: MutableState<Boolean>, onCreated: (Autodromo, List<List<Double>>) -> Unit) {
    val scope = rememberCoroutineScope()
    val pts = remember { mutableStateListOf<DoubleArray>() }
    val curLat = remember { mutableStateOf<Double?>(null) }
    val curLon = remember { mutableStateOf<Double?>(null) }
    val acc = remember { mutableStateOf<Float?>(null) }
    val speed = remember { mutableStateOf<Double?>(null) }
    val recording = remember { mutableStateOf(false) }
    // Built once from the application context and kept across recompositions.
    val gnss = remember { GnssRepository(ctx.applicationContext) }
    // Keyed on the flag: turning it on launches recordTrack and wraps its job, while turning it
    // off disposes the previous effect and wraps null.
    DisposableEffect(recording.value) {
        RecorderJobDisposable(if (recording.value) scope.launch { recordTrack(gnss, pts, curLat, curLon, acc, speed, recording) } else null)
    }
    // Speed and accuracy show a dash until the first fix arrives.
    Text("${pts.size} puntos · ${speed.value?.let { "%.0f km/h".format(it) } ?: "—"} · GPS ±${acc.value?.toInt() ?: "—"} m", color = TzText)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TzGhostButton(if (recording.value) "⏹ Detener" else "⏺ Grabar") { recording.value = !recording.value }
        // Creation needs recording stopped, at least three points, a non-blank name and no
        // creation already running.
        TzPrimaryButton(if (busy.value) "Creando…" else "Crear pista", !busy.value && !recording.value && pts.size >= 3 && nombre.value.isNotBlank()) {
            busy.value = true
            scope.launch { createRecordedAutodromo(pts, onCreated, nombre, status, busy) }
        }
    }
}
