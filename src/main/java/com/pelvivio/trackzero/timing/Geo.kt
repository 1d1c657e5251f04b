package com.pelvivio.trackzero.timing

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Utilidades geométricas para el detector de cruce de línea: proyección local,
 * distancias, rumbos e intersección de segmentos. Funciones puras.
 */
object Geo {

    // metros por grado sexagesimal (aprox., plano local)
    const val M_PER_DEG_LAT = 110_540.0
    /**
     * A degree of longitude narrows with latitude: 111320 m at the equator, about 55660 m at 60°.
     */
    fun mPerDegLon(lat0: Double) = 111_320.0 * cos(Math.toRadians(lat0))

    /** Proyección equirrectangular local a metros, referida a [ref]. */
    fun toXY(p: LatLon, ref: LatLon): Pair<Double, Double> =
        Pair((p.lon - ref.lon) * mPerDegLon(ref.lat), (p.lat - ref.lat) * M_PER_DEG_LAT)

    /** Distancia en metros (haversine). */
    fun distanceM(a: LatLon, b: LatLon): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * r * atan2(sqrt(h), sqrt(1 - h))
    }

    /** Rumbo en grados (0–360, norte=0) desde [a] hacia [b]. */
    fun bearingDeg(a: LatLon, b: LatLon): Double {
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 yields −180..180. Shifting by 360 and taking the modulo maps −90 to 270.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /** Rumbo perpendicular a la línea [a]→[b], hacia su derecha o su izquierda. */
    fun crossingBearing(a: LatLon, b: LatLon, rightSide: Boolean): Double {
        val line = bearingDeg(a, b)
        // Right is +90° (clockwise) and left is −90°, so a northward line gives 90 or 270.
        return ((if (rightSide) 90.0 else -90.0) + line + 360.0) % 360.0
    }

    /** Diferencia angular mínima en grados entre dos rumbos (0–180). */
    fun angleDiff(a: Double, b: Double): Double = (abs(a - b) % 360.0).let { if (it > 180.0) 360.0 - it else it }

    /**
     * ¿El segmento P1→P2 (dos muestras GPS) cruza la línea G1→G2 (meta/sector)?
     *  Devuelve la fracción t∈[0,1] de P1→P2 donde ocurre el cruce, o null si no cruza.
     */
    fun segmentCrossFraction(p1: LatLon, p2: LatLon, ga: LatLon, gb: LatLon): Double? {
        // Projecting around p1 keeps the flat approximation accurate over short GPS steps.
        val (x1, y1) = toXY(p1, p1); val (x2, y2) = toXY(p2, p1)
        val (x3, y3) = toXY(ga, p1); val (x4, y4) = toXY(gb, p1)
        val dx1 = x2 - x1; val dy1 = y2 - y1
        val dx2 = x4 - x3; val dy2 = y4 - y3
        val denom = dx1 * dy2 - dy1 * dx2
        // Parallel or collinear segments report no crossing, even when they overlap.
        if (abs(denom) < 1e-9) return null                             // paralelas / colineales
        val px = x3 - x1; val py = y3 - y1
        val t = (px * dy2 - py * dx2) / denom                          // fracción sobre P1→P2
        val u = (px * dy1 - py * dx1) / denom                          // fracción sobre G1→G2
        // Both ends are inclusive, so a fix lying exactly on the line matches two consecutive
        // segments.
        return if (t in 0.0..1.0 && u in 0.0..1.0) t else null
    }
}
