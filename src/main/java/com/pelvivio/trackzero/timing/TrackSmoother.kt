package com.pelvivio.trackzero.timing

import kotlin.math.hypot

/**
 * Suaviza la traza cruda del GPS para que la línea del circuito no se vea
 * como escalones/zigzag de segmentos rectos:
 *
 * 1. Dedup de GPS pegados (< 1 m).
 * 2. Simplificación Douglas-Peucker (elimina ruido y vértices redundantes).
 * 3. Curva Catmull-Rom (spline que PASA por los puntos clave de la pista)
 *    para obtener curvas naturales.
 */
object TrackSmoother {

    fun process(raw: List<LatLon>, epsilonM: Double = 4.0): List<LatLon> {
        // Traces this short are returned unchanged, without dedup.
        if (raw.size < 4) return raw
        // 1) dedup
        val dedup = ArrayList<LatLon>(raw.size)
        for (p in raw) {
            if (dedup.isEmpty() || Geo.distanceM(dedup.last(), p) >= 1.0) dedup.add(p)
        }
        if (dedup.size < 4) return dedup
        // 2) simplificación (Douglas-Peucker recursiva)
        val simple = douglasPeucker(dedup, epsilonM)
        // 3) detectar si la pista es circuito cerrado (el final cae cerca del inicio)
        val closed = Geo.distanceM(simple.first(), simple.last()) < 40.0
        // The last point nearly repeats the first, and catmull appends the first point again to
        // close the loop.
        val ctrl = if (closed && simple.size > 3) simple.dropLast(1) else simple
        return catmull(ctrl, closed)
    }

    // --- Douglas-Peucker (versión recursiva) ---

    private fun perpDist(p: LatLon, a: LatLon, b: LatLon): Double {
        val (ax, ay) = Geo.toXY(a, a); val (bx, by) = Geo.toXY(b, a); val (px, py) = Geo.toXY(p, a)
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // When both ends coincide, as on a closed lap, this is plain point distance.
        if (len2 < 1e-9) return hypot(px - ax, py - ay)
        // Clamping measures distance to the segment, not to the infinite line.
        val t = (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        val cx = ax + t * dx; val cy = ay + t * dy
        return hypot(px - cx, py - cy)
    }

    private fun douglasPeucker(pts: List<LatLon>, eps: Double): List<LatLon> {
        if (pts.size < 3) return pts
        var maxD = 0.0
        var idx = 0
        for (i in 1 until pts.size - 1) {
            val d = perpDist(pts[i], pts.first(), pts.last())
            if (d > maxD) { maxD = d; idx = i }
        }
        return if (maxD > eps) {
            val left = douglasPeucker(pts.subList(0, idx + 1), eps)
            val right = douglasPeucker(pts.subList(idx, pts.size), eps)
            // idx ends the left half and starts the right one, so it is dropped once to avoid a
            // duplicate point.
            left.dropLast(1) + right
        } else listOf(pts.first(), pts.last())
    }

    // --- Catmull-Rom ---

    private fun cr(p0: LatLon, p1: LatLon, p2: LatLon, p3: LatLon, t: Double): LatLon {
        fun c(a: Double, b: Double, c: Double, d: Double): Double {
            val t2 = t * t; val t3 = t2 * t
            return 0.5 * ((2 * b) + (-a + c) * t + (2 * a - 5 * b + 4 * c - d) * t2 +
                    (-a + 3 * b - 3 * c + d) * t3)
        }
        return LatLon(
            c(p0.lat, p1.lat, p2.lat, p3.lat),
            c(p0.lon, p1.lon, p2.lon, p3.lon)
        )
    }

    /** Densifica la polilínea con `samples` subdivisiones por tramo. */
    private fun catmull(pts: List<LatLon>, closed: Boolean, samples: Int = 8): List<LatLon> {
        if (pts.size < 3) return pts
        // en circuito cerrado se repite el primer punto para cerrar el lazo
        val p = if (closed) pts + pts.first() else pts
        val n = p.size
        val out = ArrayList<LatLon>()
        for (i in 0 until n - 1) {
            // In a closed loop p[n-2] is the last real point, since p[n-1] repeats p[0]. An open
            // start reuses p[0].
            val p0 = p[if (i == 0) (if (closed) n - 2 else 0) else i - 1]
            val p1 = p[i]
            val p2 = p[i + 1]
            // Wraps to p[1], the point after the repeated start. An open end reuses the last
            // point.
            val p3 = p[if (i + 2 < n) i + 2 else (if (closed) 1 else n - 1)]
            for (s in 0 until samples) {
                out.add(cr(p0, p1, p2, p3, s.toDouble() / samples))
            }
        }
        // Samples cover t from 0 up to but not including 1, so the end is added here. 5 open
        // points give 4×8+1 = 33 points.
        out.add(p.last())
        return out
    }
}
