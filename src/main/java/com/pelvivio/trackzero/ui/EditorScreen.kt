/*
 * Track editor on a Google Map. Taps are routed by the selected tool to add or delete trace
 * points, place a finish line or sector lines across the trace, or set a single pit point, while
 * the MOVER tool shows a draggable marker for each point. Geometry starts from a seed trace when
 * one is passed, and otherwise from what loadGeometry restores for the track. Finish and sector
 * lines are derived from the trace, so the trace needs at least two points before any other tool
 * acts. Saving and deleting run in the screen's coroutine scope, each with its own busy flag.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import com.pelvivio.trackzero.data.api.Autodromo
import com.pelvivio.trackzero.timing.Geo
import com.pelvivio.trackzero.timing.LatLon
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzGreen
import com.pelvivio.trackzero.ui.theme.TzRed
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim
import com.pelvivio.trackzero.ui.theme.TzYellow
import kotlinx.coroutines.launch

/** Editor de pista: trazado, meta, sectores y pits sobre el mapa; guardar o borrar la pista. */
@Composable
fun EditorScreen(auto: Autodromo, seed: List<List<Double>>?, onBack: () -> Unit, onDeleted: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val puntos = remember { mutableStateListOf<LatLng>() }
    val pits = remember { mutableStateListOf<LatLng>() }
    val sectors = remember { mutableStateListOf<Pair<LatLng, LatLng>>() }
    val sense = remember { mutableStateOf("horario") }
    val closed = remember { mutableStateOf(false) }
    val metaA = remember { mutableStateOf<LatLng?>(null) }
    val metaB = remember { mutableStateOf<LatLng?>(null) }
    val rightSide = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val tool = remember { mutableStateOf(Tool.PUNTO) }
    val camera = rememberCameraPositionState { position = CameraPosition.fromLatLngZoom(LatLng(auto.lat ?: 0.0, auto.lon ?: 0.0), 16f) }
    // Seed points are [lon, lat] pairs, so index 1 is latitude, and a seeded trace is treated as
    // closed. The effect re-runs only when the track id changes.
    LaunchedEffect(auto.id) {
        // La traza del tracker gana sobre lo guardado.
        if (seed != null) { puntos.addAll(seed.map { LatLng(it[1], it[0]) }); closed.value = true }
        else loadGeometry(ctx, auto, puntos, sense, closed, sectors, metaA, metaB)
        // Cámara al centro del trazado, con la pista entera a la vista.
        if (puntos.isNotEmpty()) camera.position = CameraPosition.fromLatLngZoom(
            LatLng(puntos.map { it.latitude }.average(), puntos.map { it.longitude }.average()), 15f)
    }
    // Línea que cruza la pista en el punto del trazado más cercano al toque, de derecha a izquierda
    // del avance (así su rumbo de cruce por la derecha es el del trazado).
    fun distM(i: Int, p: LatLng) = Geo.distanceM(LatLon(puntos[i].latitude, puntos[i].longitude), LatLon(p.latitude, p.longitude))
    // minBy throws on an empty list; the two-point check in onTap keeps every tool other than
    // PUNTO from reaching it without points.
    fun nearest(p: LatLng) = puntos.indices.minBy { distM(it, p) }
    fun across(p: LatLng): Pair<LatLng, LatLng> {
        // side is the track bearing plus 90°, which points to the right of travel. The first
        // returned end lies on that side and the second is mirrored to the left.
        val c = puntos[nearest(p)]; val side = Math.toRadians(trackBearingAt(puntos, c) + 90.0)
        // Each end sits 12 m from the trace. Metres become degrees at about 110,540 m per degree
        // of latitude and 111,320 m × cos(latitude) per degree of longitude. At bearing 0 (north),
        // side is 90°, so dLat is 0 and the line runs from east to west.
        val dLat = 12.0 * kotlin.math.cos(side) / 110_540.0
        val dLon = 12.0 * kotlin.math.sin(side) / (111_320.0 * kotlin.math.cos(Math.toRadians(c.latitude)))
        return LatLng(c.latitude + dLat, c.longitude + dLon) to LatLng(c.latitude - dLat, c.longitude - dLon)
    }
    fun onTap(p: LatLng) {
        if (tool.value != Tool.PUNTO && puntos.size < 2) { message.value = "Primero traza la pista."; return }
        when (tool.value) {
            Tool.PUNTO -> puntos.add(p)
            Tool.MOVER -> {}
            // A tap deletes the nearest point only if it lies within 30 m; farther taps do
            // nothing.
            Tool.BORRAR -> nearest(p).takeIf { distM(it, p) < 30.0 }?.let { puntos.removeAt(it) }
            // metaA and metaB are always set together, which lets the save handler unwrap both
            // once metaA is non-null.
            Tool.META -> across(p).let { (a, b) -> metaA.value = a; metaB.value = b }
            Tool.SECTOR -> sectors.add(across(p))
            // Only one pit point is kept: a new tap replaces it, and the map draws a box around
            // it.
            Tool.PITS -> { pits.clear(); pits.add(p) }
        }
    }
    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar("Editor · ${auto.nombre}", onBack)
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Tool.entries.forEach { t -> FilterChip(tool.value == t, { tool.value = t }, label = { Text("${t.icon} ${t.label}") }) }
        }
        Text(tool.value.hint, color = TzTextDim, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 10.dp))
        GoogleMap(Modifier.fillMaxWidth().height(320.dp), camera, ::onTap) {
            // When the trace is closed, its first point is appended so the polyline loops; with
            // two or fewer points, the trace is drawn open.
            Polyline(if (closed.value && puntos.size > 2) puntos + puntos.first() else puntos.toList(), TzText)
            val a = metaA.value; val b = metaB.value
            if (a != null && b != null) Polyline(listOf(a, b), Color.White, 10f)
            sectors.forEach { (s1, s2) -> Polyline(listOf(s1, s2), TzYellow, 8f) }
            pits.firstOrNull()?.let { Polyline(boxAround(it).let { box -> box + box.first() }, TzGreen) }
            // Each marker state is keyed by index and list size, so adding or removing a point
            // recreates the markers at their new positions. Each drag is observed through
            // snapshotFlow and handed to syncMarkerPoint for that index.
            if (tool.value == Tool.MOVER) puntos.indices.forEach { i ->
                val ms = remember(i, puntos.size) { MarkerState(puntos[i]) }
                Marker(ms, "P${i + 1}", draggable = true)
                LaunchedEffect(ms) { snapshotFlow { ms.position }.collect { syncMarkerPoint(i, puntos, ms) } }
            }
        }
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("${puntos.size} puntos · meta ${if (metaA.value != null) "✓" else "—"} · ${sectors.size} sectores · pits ${if (pits.isEmpty()) "—" else "✓"}", color = TzText, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("horario", "antihorario").forEach { s -> FilterChip(sense.value == s, { sense.value = s }, label = { Text(s) }) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Saving needs at least two points and a finish line; sectors and pits are
                // optional.
                TzPrimaryButton(if (saving.value) "Guardando…" else "💾 Guardar", !saving.value && puntos.size >= 2 && metaA.value != null) {
                    saving.value = true
                    scope.launch { saveGeometry(puntos, pits, auto, metaA.value!!, metaB.value!!, sectors, sense, rightSide, message, saving) }
                }
                TzGhostButton(if (closed.value) "⭕ Abrir" else "⭕ Cerrar") { closed.value = !closed.value }
                TzGhostButton("🗑️ Borrar pista") { confirmDelete.value = true }
            }
            // Deletion takes two steps: the trash button only raises this confirmation, and the
            // delete call starts from "Sí, borrar".
            if (confirmDelete.value) {
                Text("¿Borrar \"${auto.nombre}\"? No se puede deshacer.", color = TzRed, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TzPrimaryButton("Sí, borrar", !deleting.value) {
                        deleting.value = true
                        scope.launch { runDeleteAutodromo(auto, onDeleted, confirmDelete, message, deleting) }
                    }
                    TzGhostButton("Cancelar") { confirmDelete.value = false }
                }
            }
            if (message.value.isNotEmpty()) Text(message.value, color = TzTextDim, fontSize = 12.sp)
        }
    }
}
