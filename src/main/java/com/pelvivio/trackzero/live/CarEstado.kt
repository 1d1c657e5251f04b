package com.pelvivio.trackzero.live

import com.pelvivio.trackzero.timing.Geo
import com.pelvivio.trackzero.timing.LatLon
import kotlin.math.min

/**
 * Clasificación de estado de un equipo POR GPS, calculada en el cliente.
 *
 * Estados:
 *  - EN_PISTA            : dentro del trazado y en movimiento.
 *  - DETENIDO_EN_PISTA   : dentro del trazado pero quieto (auto detenido).
 *  - PITS                : dentro del polígono de boxes (gana al trazado).
 *  - FUERA_DE_PISTA      : lejos del trazado y fuera de boxes.
 *  - SIN_SENAL           : fix viejo o precisión mala → no se clasifica.
 */
object CarEstado {

    const val EN_PISTA = "EN_PISTA"
    const val DETENIDO = "DETENIDO_EN_PISTA"
    const val PITS = "PITS"
    const val FUERA = "FUERA_DE_PISTA"
    const val SIN_SENAL = "SIN_SENAL"

    /** Punto dentro de polígono [[lon,lat],...] (ray casting). */
    fun pointInPolygon(lat: Double, lon: Double, poly: List<List<Double>>): Boolean {
        if (poly.size < 3) return false
        var inside = false
        var j = poly.size - 1
        for (i in poly.indices) {
            // Vertices are [lon, lat], so x is longitude and y is latitude.
            val xi = poly[i][0]; val yi = poly[i][1]
            val xj = poly[j][0]; val yj = poly[j][1]
            // This counts the edges crossed by a ray from the point toward larger longitude, and
            // an odd count means inside.
            val intersect = ((yi > lat) != (yj > lat)) &&
                (lon < (xj - xi) * (lat - yi) / ((yj - yi) + 1e-12) + xi)
            if (intersect) inside = !inside
            j = i
        }
        return inside
    }

    /** Distancia mínima (m) del punto a la polilínea [[lon,lat],...]. */
    fun distToPolylineM(lat: Double, lon: Double, line: List<List<Double>>): Double {
        // An empty line yields MAX_VALUE, which never passes a distance threshold.
        if (line.isEmpty()) return Double.MAX_VALUE
        if (line.size == 1) {
            return Geo.distanceM(LatLon(lat, lon), LatLon(line[0][1], line[0][0]))
        }
        var best = Double.MAX_VALUE
        val p = LatLon(lat, lon)
        for (i in 0 until line.size - 1) {
            val a = LatLon(line[i][1], line[i][0])
            val b = LatLon(line[i + 1][1], line[i + 1][0])
            best = min(best, distPointSeg(p, a, b))
        }
        return best
    }

    private fun distPointSeg(p: LatLon, a: LatLon, b: LatLon): Double {
        val (ax, ay) = Geo.toXY(a, a)
        val (bx, by) = Geo.toXY(b, a)
        val (px, py) = Geo.toXY(p, a)
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // On a zero-length segment the projection is undefined, so the distance is measured to the
        // endpoint.
        if (len2 < 1e-9) return Geo.distanceM(p, a)
        var t = ((px - ax) * dx + (py - ay) * dy) / len2
        // Clamping keeps the nearest point on the segment; for example, t = 1.4 becomes 1 and the
        // distance is taken to b.
        t = t.coerceIn(0.0, 1.0)
        val cx = ax + t * dx; val cy = ay + t * dy
        return Math.hypot(px - cx, py - cy)
    }

    /**
     * Clasifica al equipo. [trazado] es la polilínea de la pista; [pits] el
     * polígono de boxes (lista de [lon,lat]). [fixAgeMs] = antigüedad del
     * último fix; [accuracyM] precisión horizontal reportada.
     */
    fun classify(
        speedKmh: Double,
        accuracyM: Float,
        lat: Double,
        lon: Double,
        fixAgeMs: Long,
        trazado: List<List<Double>>,
        pits: List<List<Double>>
    ): String {
        // Sin señal confiable: fix viejo o precisión muy mala.
        if (fixAgeMs > 4000L || accuracyM > 40f) return SIN_SENAL
        // Boxes gana al trazado.
        if (pits.size >= 3 && pointInPolygon(lat, lon, pits)) return PITS
        // With fewer than two track points there is no line to test, so every position outside
        // pits counts as on track.
        val dTrazado = if (trazado.size >= 2) distToPolylineM(lat, lon, trazado) else 0.0
        val enTrack = trazado.size < 2 || dTrazado < 35.0
        if (!enTrack) return FUERA
        // Below 3 km/h a car on track counts as stopped.
        return if (speedKmh < 3.0) DETENIDO else EN_PISTA
    }

    /**
     * Any unknown state is labelled as on track.
     */
    fun label(e: String): String = when (e) {
        EN_PISTA -> "En pista"
        DETENIDO -> "Detenido en pista"
        PITS -> "En pits"
        FUERA -> "Fuera de pista"
        SIN_SENAL -> "Sin señal"
        else -> "En pista"
    }
}
