/*
 * Keeps an in-memory list of tracks, read once from a bundled JSON asset, and turns them into
 * Autodromo and AutodromoDetail values for lookup screens. Until ensureLoaded succeeds, every
 * query sees an empty list. A failed read or parse leaves the list empty, so the next call tries
 * again. Distance-ranked queries compute haversine metres from the caller's position and attach
 * that figure to each result. detail builds gate lines and one configuration, then passes the
 * result through AutoGeometry.ensure.
 */
package com.pelvivio.trackzero.data

import android.content.Context
import com.pelvivio.trackzero.data.api.Autodromo
import com.pelvivio.trackzero.data.api.AutodromoDetail
import com.pelvivio.trackzero.data.api.ConfigDto
import com.pelvivio.trackzero.data.api.LineaDto
import com.pelvivio.trackzero.timing.AutoGeometry
import kotlinx.serialization.json.Json
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object LocalCatalog {
    private val json = Json { ignoreUnknownKeys = true }
    private var tracks: List<CatTrack> = emptyList()
    val size: Int get() = tracks.size
    fun ensureLoaded(context: Context) {
        if (tracks.isNotEmpty()) return
        tracks = try {
            json.decodeFromString<Cat>(context.assets.open("autodromos.json").bufferedReader().use { it.readText() }).tracks
        } catch (_: Exception) {
            emptyList()
        }
    }

    // Distancia haversine en metros.
    private fun hav(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).let { it * it }
        // One degree of latitude along a meridian gives a ≈ 7.615e-5, which works out to roughly
        // 111195 metres.
        return 2 * r * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun toAuto(t: CatTrack, dist: Double? = null) = Autodromo(
        t.id, t.slug, t.nombre, t.ciudad, null, t.pais,
        t.lat, t.lon, t.tz, "local", 1, dist,
    )

    /**
     * Tracks missing either coordinate are dropped, and the cap is applied after sorting, so only
     * the closest ones remain.
     */
    fun nearest(lat: Double, lon: Double, limit: Int = 60): List<Autodromo> = tracks
        .filter { it.lat != null && it.lon != null }
        .map { it to hav(lat, lon, it.lat!!, it.lon!!) }.sortedBy { it.second }.take(limit)
        .map { toAuto(it.first, it.second) }

    // Todos, ordenados por cercanía: primero los que tienen coordenadas (cerca → lejos)
    // y al final los sin coordenadas, por nombre.
    fun allByDistance(lat: Double, lon: Double): List<Autodromo> {
        val withGeo = tracks.filter { it.lat != null && it.lon != null }
            .map { it to hav(lat, lon, it.lat!!, it.lon!!) }.sortedBy { it.second }.map { toAuto(it.first, it.second) }
        val noGeo = tracks.filter { it.lat == null || it.lon == null }.sortedBy { it.nombre }.map { toAuto(it) }
        return withGeo + noGeo
    }

    // Todos, alfabetizados por nombre.
    fun allByName(): List<Autodromo> = tracks.sortedBy { it.nombre }.map { toAuto(it) }

    fun search(q: String, lat: Double?, lon: Double?, limit: Int = 0): List<Autodromo> {
        var res = tracks.filter { it.nombre.contains(q, true) || (it.ciudad?.contains(q, true) == true) || (it.pais?.contains(q, true) == true) }
        // Tracks without coordinates sort last through Double.MAX_VALUE, and the stable sort keeps
        // them in filter order. With no position given, matches stay in catalog order.
        if (lat != null && lon != null) res = res.sortedBy { if (it.lat != null && it.lon != null) hav(lat, lon, it.lat, it.lon) else Double.MAX_VALUE }
        // A zero or negative limit keeps every match.
        if (limit > 0) res = res.take(limit)
        return res.map { t ->
            val d = if (lat != null && lon != null && t.lat != null && t.lon != null) hav(lat, lon, t.lat, t.lon) else null
            toAuto(t, d)
        }
    }

    fun all(limit: Int = 60): List<Autodromo> = tracks.take(limit).map { toAuto(it) }

    fun detail(id: Long): AutodromoDetail? {
        val t = tracks.firstOrNull { it.id == id } ?: return null
        val lineas = t.gates.map {
            // Missing endpoints become 0.0 and a missing width becomes 24.0.
            LineaDto(it.tipo, it.orden, it.aLat ?: 0.0, it.aLon ?: 0.0, it.bLat ?: 0.0, it.bLon ?: 0.0, it.anchoM ?: 24.0, it.rumboGrados)
        }
        // A track with no gates gets no configuration. Otherwise a single config with id 0 holds
        // every gate.
        val configs = if (lineas.isEmpty()) emptyList()
        else listOf(ConfigDto(0L, "Automática", t.sentido, 1, lineas = lineas))
        return AutoGeometry.ensure(AutodromoDetail(t.id, t.nombre, t.lat, t.lon, t.tz, configs, t.trazado))
    }
}
