package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.gms.maps.model.LatLng
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.Autodromo
import com.pelvivio.trackzero.data.api.ConfigCreateRequest
import com.pelvivio.trackzero.data.api.LineaDto
import com.pelvivio.trackzero.data.api.LineasRequest
import com.pelvivio.trackzero.timing.Geo
import com.pelvivio.trackzero.timing.LatLon

// Crea el config con el trazado suavizado y el pit, y después sube meta y sectores.
suspend fun saveGeometry(
    puntos: SnapshotStateList<LatLng>, pits: SnapshotStateList<LatLng>, auto: Autodromo,
    a: LatLng, b: LatLng, sectors: SnapshotStateList<Pair<LatLng, LatLng>>,
    sense: MutableState<String>, rightSide: MutableState<Boolean>,
    message: MutableState<String>, saving: MutableState<Boolean>,
) {
    try {
        val realista = smooth(puntos.toList(), closed = true)
        // Only the first pit point is used; with no pit points, the pit polygon is sent empty.
        val pit = pits.firstOrNull()?.let { boxAround(it) } ?: emptyList()
        val req = ConfigCreateRequest("Trazado", sense.value,
            esDefault = true, geometriaJson = jsonLonLat(realista), poligonoPistaJson = jsonLonLat(realista),
            poligonoPitsJson = jsonLonLat(pit))
        // Lines are stored under this config id, so the config must be created before they are
        // uploaded.
        val cid = App.api.createConfig(auto.id, req).configId
        // Rumbo del cruce de meta.
        var rumbo = Geo.crossingBearing(
            LatLon(a.latitude, a.longitude), LatLon(b.latitude, b.longitude), rightSide.value)
        // With fewer than 4 track points, the manual crossing bearing is kept as is.
        if (puntos.size >= 4) {   // snapa al sentido del trazado más cercano al rumbo manual
            val trkBearing = trackBearingAt(puntos.toList(), LatLng((a.latitude + b.latitude) / 2,
                (a.longitude + b.longitude) / 2))
            val opuesto = (trkBearing + 180.0) % 360.0
            // Angular gap in 0..180 degrees. For x=10 and rumbo=350: (10-350+540) % 360 = 200, and
            // |200-180| = 20.
            fun rdif(x: Double) = kotlin.math.abs(((x - rumbo + 540.0) % 360.0) - 180.0)
            rumbo = if (rdif(trkBearing) <= rdif(opuesto)) trkBearing else opuesto
        }
        // Sectores: índice 1-based, SIN rumbo.
        val lineas = buildList {
            // Meta takes index 0, so sectors start at 1.
            add(LineaDto("meta", 0, a.latitude, a.longitude, b.latitude, b.longitude, 15.0, rumbo))
            sectors.forEachIndexed { i, (p1, p2) ->
                add(LineaDto("sector", i + 1, p1.latitude, p1.longitude, p2.latitude, p2.longitude, 15.0, null))
            }
        }
        App.api.putLineas(cid, LineasRequest(lineas))
        message.value = "Guardado ✓ — ${puntos.size} pts, ${sectors.size} sectores. " +
            "Reinstala/sincroniza para verlo offline."
    } catch (e: Exception) { message.value = "Error al guardar: ${e.message}" }
    finally { saving.value = false }
}

// Promedia cada punto con sus vecinos (en circuito cerrado el primero y el último son vecinos).
fun smooth(pts: List<LatLng>, closed: Boolean): List<LatLng> {
    if (pts.size < 3) return pts
    val n = pts.size
    return pts.indices.map { i ->
        if (!closed && (i == 0 || i == n - 1)) pts[i] else {
            val a = pts[(i - 1 + n) % n]; val c = pts[(i + 1) % n]
            LatLng((a.latitude + 2 * pts[i].latitude + c.latitude) / 4, (a.longitude + 2 * pts[i].longitude + c.longitude) / 4)
        }
    }
}

// Cuadrado de ±halfM metros alrededor del punto (polígono de pits).
fun boxAround(p: LatLng, halfM: Double = 15.0): List<LatLng> {
    val dLat = halfM / 110_540.0
    val dLon = halfM / (111_320.0 * kotlin.math.cos(Math.toRadians(p.latitude)))
    return listOf(LatLng(p.latitude - dLat, p.longitude - dLon), LatLng(p.latitude - dLat, p.longitude + dLon),
        LatLng(p.latitude + dLat, p.longitude + dLon), LatLng(p.latitude + dLat, p.longitude - dLon))
}

// Puntos como JSON [[lon,lat],...].
fun jsonLonLat(pts: List<LatLng>): String = pts.joinToString(",", "[", "]") { "[${it.longitude},${it.latitude}]" }

// Rumbo del trazado (hacia el punto siguiente) en el punto más cercano a [at].
fun trackBearingAt(pts: List<LatLng>, at: LatLng): Double {
    val here = LatLon(at.latitude, at.longitude)
    val i = pts.indices.minBy { Geo.distanceM(LatLon(pts[it].latitude, pts[it].longitude), here) }
    val a = pts[i]; val b = pts[(i + 1) % pts.size]
    return Geo.bearingDeg(LatLon(a.latitude, a.longitude), LatLon(b.latitude, b.longitude))
}
