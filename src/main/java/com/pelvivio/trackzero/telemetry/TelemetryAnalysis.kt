/*
 * Turns the timed GPS samples of one lap into a LapTelemetry summary, and compares laps with each
 * other. analyze first builds the cumulative distance array. It then derives scalar metrics and
 * passes the samples and distances to detectCorners and detectStraights. Both of those smooth the
 * speed trace and scan it for local extremes, and corners also get a radius from radiusAt.
 * deltaVsReference, autoAnalisis and cornerRanking take two analyze results and pair them by
 * distance or by corner position. The multi-lap helpers work on plain lap and sector times, and
 * the object keeps no state between calls.
 */
package com.pelvivio.trackzero.telemetry

import com.pelvivio.trackzero.timing.Geo
import com.pelvivio.trackzero.timing.LatLon
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sqrt

/** Métricas de rendimiento y análisis por vuelta, y comparación contra una vuelta de referencia. */
object TelemetryAnalysis {

    /** Calcula métricas, curvas (apex/braking/exit) y rectas (vmax/acel) de una vuelta. */
    fun analyze(lapTimeMs: Long, samples: List<TeleSample>, sectorTimesMs: List<Long>, caps: GpsCaps?): LapTelemetry {
        // Below four samples every metric is zero or null, distances are all zero and no corners
        // or straights are built. This keeps detectCorners and detectStraights from calling max()
        // on an empty array.
        if (samples.size < 4) {
            return LapTelemetry(lapTimeMs, samples, 0.0, samples.map { 0.0 }, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, null,
                null, null, null, 0.0, 0.0, emptyList(), emptyList(), sectorTimesMs, caps, 0.0, null, 0.0)
        }
        // acumulado de distancia
        val cum = DoubleArray(samples.size)
        // cum[0] stays 0, so cum[i] is the path length from the first sample to sample i and never
        // decreases; deltaVsReference relies on that ordering for its binary search.
        for (i in 1 until samples.size) {
            cum[i] = cum[i - 1] + Geo.distanceM(LatLon(samples[i - 1].lat, samples[i - 1].lon),
                LatLon(samples[i].lat, samples[i].lon))
        }
        val sp = samples.map { it.speedKmh }
        // vMin ignores samples at or below 1 km/h so a standstill does not count, falling back to
        // the raw minimum if all are that slow; speeds [0, 0.5, 40, 80] give 40.
        val vMax = sp.max(); val vMin = sp.filter { it > 1.0 }.minOrNull() ?: sp.min()
        val vAvg = sp.average()
        // Negative gLong is deceleration; clamping at 0 makes the result 0 for a lap with no
        // braking at all.
        val aBrakeMax = samples.maxOf { max(0.0, -it.gLong) }
        val aAccelMax = samples.maxOf { max(0.0, it.gLong) }
        val aLatMax = samples.maxOf { abs(it.gLat) }
        val maxLean = samples.mapNotNull { it.leanDeg?.let { l -> abs(l) } }.maxOrNull()
        // desnivel
        val alts = samples.mapNotNull { it.altitudeM }
        val eMin = alts.minOrNull(); val eMax = alts.maxOrNull()
        // Only rises are summed, so altitudes 10, 15, 12, 20 give 5 + 8 = 13 m; samples without
        // altitude are skipped, so a step can span a gap.
        val eGain = if (alts.size > 1) {
            var s = 0.0
            for (i in 1 until alts.size) { val dz = alts[i] - alts[i - 1]; if (dz > 0) s += dz }
            s
        } else null
        // porcentaje de muestras en inercia: sin acelerar ni frenar y por encima de 20 km/h
        val coastPct = samples.count { abs(it.gLong) < 0.06 && it.speedKmh > 20.0 } * 100.0 / samples.size

        // suavidad: media del cambio absoluto de aceleración longitudinal entre muestras
        var jerkSum = 0.0; var jerkN = 0
        // Starts at index 2 because two consecutive speed differences need three samples; pairs
        // with either interval at or under 50 ms are skipped to avoid dividing by tiny dt.
        for (i in 2 until samples.size) {
            val dt = (samples[i].tMs - samples[i - 1].tMs) / 1000.0
            val dt0 = (samples[i - 1].tMs - samples[i - 2].tMs) / 1000.0
            if (dt > 0.05 && dt0 > 0.05) {
                // Dividing km/h by 3.6 gives m/s, and then by seconds gives m/s².
                val a = (samples[i].speedKmh - samples[i - 1].speedKmh) / 3.6 / dt
                val a0 = (samples[i - 1].speedKmh - samples[i - 2].speedKmh) / 3.6 / dt0
                jerkSum += abs(a - a0); jerkN++
            }
        }
        // Each m/s² of mean change costs 18 points: a mean of 2.0 gives 100 − 36 = 64. The result
        // is clamped to 0..100 and is 0 when no valid triple exists.
        val smoothness = if (jerkN > 0) (100.0 - (jerkSum / jerkN) * 18.0).coerceIn(0.0, 100.0) else 0.0

        val corners = detectCorners(samples, cum)
        val straights = detectStraights(samples, cum)

        // === AGREGADOS POR VUELTA ===
        val vehMaxLatG = aLatMax
        val vehBraking = corners.mapNotNull { it.brakingDistM }.maxOrNull()
        // Terminal speed is the highest raw speed at any straight's peak, or vMax when no straight
        // was detected.
        val vehTerminal = straights.takeIf { it.isNotEmpty() }?.maxOf { it.maxSpeedKmh } ?: vMax
        // uso de acelerador/freno por TIEMPO (proxy: freno = aceleración longitudinal negativa)
        var thr = 0; var brk = 0; var mov = 0
        for (i in 1 until samples.size) {
            val dt = (samples[i].tMs - samples[i - 1].tMs) / 1000.0
            // Intervals of 50 ms or less and samples at or below 8 km/h are left out. Of the rest,
            // above 0.3 m/s² counts as throttle and below −0.5 as braking, while values in between
            // only add to mov.
            if (dt <= 0.05 || samples[i].speedKmh <= 8.0) continue
            val a = (samples[i].speedKmh - samples[i - 1].speedKmh) / 3.6 / dt
            mov++
            if (a > 0.3) thr++ else if (a < -0.5) brk++
        }
        val fullThrottlePct = if (mov > 0) thr * 100.0 / mov else 0.0
        val brakingPct = if (mov > 0) brk * 100.0 / mov else 0.0
        // velocidad media por sector (segmenta la vuelta con los tiempos parciales)
        val sectorAvg = if (sectorTimesMs.isNotEmpty() && samples.isNotEmpty()) {
            // bounds are running sums: sectors [30000, 25000] give [0, 30000, 55000]. A sample
            // joins the sector whose half-open range holds its time since the first sample.
            // Samples past the last bound are dropped, and a sector with no samples reports 0.
            val bounds = LongArray(sectorTimesMs.size + 1)
            for (si in sectorTimesMs.indices) bounds[si + 1] = bounds[si] + sectorTimesMs[si]
            val sumas = DoubleArray(sectorTimesMs.size); val cnts = IntArray(sectorTimesMs.size)
            val t0 = samples.first().tMs
            for (s in samples) {
                val tRel = s.tMs - t0
                for (si in sectorTimesMs.indices) if (tRel >= bounds[si] && tRel < bounds[si + 1]) { sumas[si] += s.speedKmh; cnts[si]++; break }
            }
            sectorTimesMs.indices.map { k -> if (cnts[k] > 0) sumas[k] / cnts[k] else 0.0 }
        } else emptyList()
        // mejor 0→100 km/h (en la vuelta) y mejor aceleración longitudinal
        var best0100: Long? = null; var startT: Long? = null
        // startT moves to every sample at or below 5 km/h, so timing starts at the last near-stop
        // before reaching 100. It is cleared after each run. A last slow sample at 1000 ms and a
        // first ≥100 at 9000 ms give 8000 ms.
        for (s in samples) {
            if (s.speedKmh <= 5.0) startT = s.tMs
            else if (s.speedKmh >= 100.0 && startT != null) { val dt = s.tMs - startT; if (dt > 0 && (best0100 == null || dt < best0100)) best0100 = dt; startT = null }
        }
        val bestAccel = straights.takeIf { it.isNotEmpty() }?.maxOf { it.accelG }

        return LapTelemetry(lapTimeMs, samples, cum.last(), cum.toList(), vMax, vMin, vAvg,
            maxBrakeG = aBrakeMax, maxAccelG = aAccelMax, maxLatG = aLatMax, maxLeanDeg = maxLean,
            elevationGainM = eGain, elevationMinM = eMin, elevationMaxM = eMax, coastPct = coastPct, smoothness = smoothness,
            corners = corners, straights = straights, sectorTimesMs = sectorTimesMs, caps = caps,
            vehMaxLatG = vehMaxLatG, vehBrakingDistM = vehBraking, vehTerminalKmh = vehTerminal,
            fullThrottlePct = fullThrottlePct, brakingPct = brakingPct, sectorAvgKmh = sectorAvg,
            accel0to100Ms = best0100, bestAccelSegment = bestAccel)
    }

    /** Suavizado por media móvil centrada de ancho [w] (versión 1D genérica). */
    private fun smooth(v: List<Double>, w: Int = 3): DoubleArray {
        // The window runs from i − w to i + w and is clipped at both ends, so edge values average
        // fewer points; w = 3 averages up to 7.
        val out = DoubleArray(v.size)
        for (i in v.indices) { var s = 0.0; var c = 0
            for (j in maxOf(0, i - w)..minOf(v.size - 1, i + w)) { s += v[j]; c++ }; out[i] = s / c }
        return out
    }

    /** Curvas: mínimos locales de velocidad bajo umbral. apex/braking/exit + DISTANCIA de frenado. */
    private fun detectCorners(s: List<TeleSample>, cum: DoubleArray): List<CornerMetric> {
        val spd = smooth(s.map { it.speedKmh }, 3)
        val win = 6
        val globalMax = spd.max()
        val apexes = mutableListOf<Int>()
        // The scan keeps win samples clear of both ends so the 13-value window always fits. A hit
        // needs no neighbour more than 0.1 below the centre and the centre under 92% of the
        // smoothed maximum. After a hit it jumps win + 1 ahead, so a flat bottom is counted once.
        var i = win
        while (i < spd.size - win) {
            var isMin = true
            for (j in i - win..i + win) if (spd[j] < spd[i] - 0.1) { isMin = false; break }
            if (isMin && spd[i] < globalMax * 0.92) { apexes.add(i); i += win }
            i++
        }
        return apexes.mapIndexed { idx, ai ->
            // zona de frenado: desde la primera muestra con desaceleración fuerte hasta el apex
            var bi: Int? = null; var bg = 0.0
            // Walks back from the apex while deceleration exceeds 0.07 g, leaving bi at the start
            // of that run and bg at its peak. If the apex sample itself is not decelerating, bi
            // stays null.
            var k = ai; while (k > 1 && s[k].gLong < -0.07) { bg = maxOf(bg, -s[k].gLong); bi = k; k-- }
            val entryIdx = bi ?: maxOf(0, ai - win)
            // Entry speed is read two samples before braking starts, or two before ai − win when
            // no braking run was found.
            val entry = s[maxOf(0, entryIdx - 2)].speedKmh
            val brakeSpd = bi?.let { s[it].speedKmh } ?: entry
            // Exit is the first sample from the apex reaching 112% of apex speed, capped at 18
            // samples or the last sample; an apex of 60 km/h exits at the first speed of at least
            // 67.2.
            var ei = ai; while (ei < s.size - 1 && s[ei].speedKmh < s[ai].speedKmh * 1.12 && ei < ai + win * 3) ei++
            val exit = s[minOf(s.size - 1, ei)].speedKmh
            // fin de zona: primera muestra acelerando tras el apex
            var ti: Int? = null; var m = ai
            // The loop stops at the last index at the latest, so ti always gets a value: the first
            // sample from the apex with gLong of at least 0.07, or the final sample.
            while (m < s.size - 1 && s[m].gLong < 0.07) m++
            if (m < s.size) ti = m
            val coastMs = if (bi != null && ti != null && ti > ai) {
                // Coast time runs from the last braking sample before the apex to the throttle
                // point, clamped at 0. It is only measured when braking was found and throttle
                // comes after the apex.
                val frenoFin = (bi until ai).lastOrNull { s[it].gLong < -0.07 } ?: ai
                (s[ti].tMs - s[frenoFin].tMs).coerceAtLeast(0)
            } else 0L
            // Trail braking means some sample between brake start and apex has both deceleration
            // over 0.07 g and more than 0.4 g lateral.
            val trail = bi != null && (bi..ai).any { s[it].gLong < -0.07 && abs(s[it].gLat) > 0.4 }
            val timeIn = (s[minOf(s.size - 1, ei)].tMs - s[maxOf(0, entryIdx)].tMs).coerceAtLeast(0)
            // Braking distance is the path length from brake start to apex, taken from the
            // cumulative array.
            val bDist = if (bi != null) cum[ai] - cum[bi] else null
            val lean = s.subList(maxOf(0, ai - win), minOf(s.size, ai + win)).mapNotNull { it.leanDeg?.let { l -> abs(l) } }.maxOrNull()
            CornerMetric(idx + 1, entry, brakeSpd, s[ai].speedKmh, exit,
                s[ai].lat, s[ai].lon, cum[ai],
                timeInCornerMs = timeIn,
                brakeLat = bi?.let { s[it].lat }, brakeLon = bi?.let { s[it].lon }, brakePointDistM = bi?.let { cum[it] },
                brakingG = bg, brakingDistM = bDist, trailBraking = trail,
                throttleLat = ti?.let { s[it].lat }, throttleLon = ti?.let { s[it].lon }, throttlePointDistM = ti?.let { cum[it] },
                coastMs = coastMs,
                radiusM = radiusAt(s, ai),
                maxLeanDeg = lean)
        }
    }

    /** Radio de giro por circuncentro (triángulo ai−3, ai, ai+3). null en casi-recto o ruido. */
    private fun radiusAt(s: List<TeleSample>, i: Int): Double? {
        // Needs three samples on each side of i.
        if (i < 3 || i > s.size - 4) return null
        val a = s[i - 3]; val b = s[i]; val c = s[i + 3]
        val (ax, ay) = Geo.toXY(LatLon(a.lat, a.lon), LatLon(b.lat, b.lon))
        val (cx, cy) = Geo.toXY(LatLon(c.lat, c.lon), LatLon(b.lat, b.lon))
        val ab = hypot(ax, ay); val cb = hypot(cx, cy); val ac = hypot(ax - cx, ay - cy)
        // Shoelace area with b as the origin, so b's coordinates appear as zeros.
        val area = abs(ax * (0.0 - cy) + 0.0 * (cy - ay) + cx * (ay - 0.0)) / 2.0
        if (area < 0.001) return null
        // Circumradius R = abc / 4K: legs 30 and 40 with hypotenuse 50 give area 600 and R = 60000
        // / 2400 = 25 m.
        val r = (ab * cb * ac) / (4.0 * area)
        // Radii outside 5–2000 m are returned as null, like degenerate triangles.
        return if (r in 5.0..2000.0) r else null
    }

    /** Rectas: máximos locales de velocidad sobre umbral, con Vmax y aceleración longitudinal. */
    private fun detectStraights(s: List<TeleSample>, cum: DoubleArray): List<StraightMetric> {
        val spd = smooth(s.map { it.speedKmh }, 3)
        val win = 6
        val globalMax = spd.max()
        val peaks = mutableListOf<Int>()
        var i = win
        while (i < spd.size - win) {
            var isMax = true
            for (j in i - win..i + win) if (spd[j] > spd[i] + 0.1) { isMax = false; break }
            // Same scan as corners, but for maxima above 60% of the smoothed maximum.
            if (isMax && spd[i] > globalMax * 0.6) { peaks.add(i); i += win }
            i++
        }
        return peaks.mapIndexed { idx, pi ->
            var st = pi; while (st > 1 && s[st - 1].speedKmh < s[st].speedKmh) st--
            val len = cum[pi] - cum[st]
            // The rise start is found by walking back while speed keeps falling toward the past.
            // The average rate over it counts only if the rise lasts over 0.3 s: 60 → 120 km/h in
            // 5 s is 16.67 / 5 / 9.81 ≈ 0.34 g.
            val dt = (s[pi].tMs - s[st].tMs) / 1000.0
            val accel = if (dt > 0.3) (s[pi].speedKmh - s[st].speedKmh) / 3.6 / dt / 9.81 else 0.0
            // frenado posterior: desaceleración fuerte tras el pico
            var bi: Int? = null; var m = pi
            // The braking point is the first sample from the peak with gLong at or below −0.07. It
            // stays null if the search reaches the last sample.
            while (m < s.size - 1 && s[m].gLong > -0.07) m++
            if (m < s.size - 1) bi = m
            StraightMetric(idx + 1, s[pi].speedKmh, s[pi].lat, s[pi].lon, 1.0, accel, len, bi?.let { cum[it] })
        }
    }

    /** Delta continuo vs referencia, muestreado en distancia. Devuelve (distM, deltaMs). */
    fun deltaVsReference(cur: LapTelemetry, ref: LapTelemetry): List<Pair<Double, Long>> {
        // The reference needs at least two samples so there is a segment to interpolate on.
        if (cur.samples.isEmpty() || ref.samples.size < 2) return emptyList()
        val t0c = cur.samples.first().tMs; val t0r = ref.samples.first().tMs
        // interpolador: dado una distancia acumulada, tiempo de referencia
        fun refTimeAt(d: Double): Long {
            val rc = ref.cumDistanceM
            // Distances before the start map to 0, and beyond the reference's end to its full
            // elapsed time.
            if (d <= 0.0) return 0
            if (d >= rc.last()) return ref.samples.last().tMs - t0r
            // búsqueda binaria del segmento
            var lo = 0; var hi = rc.size - 1
            // Keeps rc[lo] < d and rc[hi] ≥ d until hi = lo + 1, giving the segment that contains
            // d.
            while (lo + 1 < hi) { val mid = (lo + hi) / 2; if (rc[mid] < d) lo = mid else hi = mid }
            // The 1e-6 floor avoids dividing by zero on segments with no movement.
            val f = ((d - rc[lo]) / (rc[hi] - rc[lo]).coerceAtLeast(1e-6))
            val tl = ref.samples[lo].tMs - t0r; val th = ref.samples[hi].tMs - t0r
            // Linear time: tl 10000, th 10200 and f 0.25 give 10050 ms.
            return (tl + (th - tl) * f).toLong()
        }
        return cur.samples.mapIndexed { i, smp ->
            val rt = refTimeAt(cur.cumDistanceM[i])
            // A positive delta means the current lap is behind: 30500 ms elapsed at 500 m against
            // a reference 30000 gives +500.
            cur.cumDistanceM[i] to (smp.tMs - t0c - rt)
        }
    }

    // === INSIGHTS MULTI-VUELTA ===
    /** Consistencia = desviación estándar (s) de los tiempos de vuelta válidos. null si <2. */
    fun consistencyStdS(lapTimesMs: List<Long>): Double? {
        // Non-positive times are dropped before converting to seconds.
        val v = lapTimesMs.filter { it > 0 }.map { it / 1000.0 }
        if (v.size < 2) return null
        val media = v.average()
        // Divides by n, not n − 1: laps of 60 s and 62 s give mean 61 and a deviation of 1.0 s.
        return sqrt(v.map { (it - media) * (it - media) }.average())
    }

    /** Mejores sectores TEÓRICOS por índice: para cada posición de sector, el mínimo entre vueltas. */
    fun theoreticalBestSectors(lapsSectores: List<List<Long>>): List<Long?> {
        val v = lapsSectores.filter { it.isNotEmpty() }
        val nS = v.maxOfOrNull { it.size } ?: return emptyList()
        // Each position takes the minimum positive time across laps, or null when no lap has one
        // there.
        return (0 until nS).map { si -> v.mapNotNull { it.getOrNull(si)?.takeIf { t -> t > 0 } }.minOrNull() }
    }

    /** "Vuelta ideal" = suma de los mejores sectores por índice (ms). null si algún sector nunca se completó. */
    fun theoreticalIdealMs(lapsSectores: List<List<Long>>): Long? {
        val best = theoreticalBestSectors(lapsSectores)
        // Any position without a valid time makes the whole ideal lap null.
        return if (best.isEmpty() || best.any { it == null }) null else best.filterNotNull().sum()
    }

    /** Auto-análisis textual: diferencias por curva entre la vuelta y la referencia (apex y zona de frenado). */
    fun autoAnalisis(cur: LapTelemetry, ref: LapTelemetry?): List<String> {
        if (ref == null || ref.corners.isEmpty()) return emptyList()
        val out = mutableListOf<String>()
        // Corners are paired by position, so extra corners in the longer list are ignored.
        val nc = minOf(cur.corners.size, ref.corners.size)
        for (i in 0 until nc) {
            val c = cur.corners[i]; val r = ref.corners[i]
            val dApex = c.apexSpeedKmh - r.apexSpeedKmh            // + = más rápido en el apex
            val dZone = if (c.brakingDistM != null && r.brakingDistM != null) c.brakingDistM - r.brakingDistM else null  // + = frena antes (más atrás)
            // At most one message per corner, and a slower apex by more than 3 km/h takes
            // priority. A braking-distance gap is reported only between 8 and 150 m.
            when {
                dApex < -3.0 -> out.add("Curva ${c.indice}: apex ${"%.0f".format(-dApex)} km/h más lento que tu mejor.")
                dZone != null && abs(dZone) in 8.0..150.0 ->
                    out.add("Curva ${c.indice}: frenas ${"%.0f".format(abs(dZone))} m ${if (dZone > 0) "antes" else "después"} que tu mejor.")
            }
        }
        // At most six messages are returned, in corner order.
        return out.take(6)
    }

    /**
     * Plain sum with no validation; an empty list gives 0.
     */
    fun idealFromSectors(bestSectorMs: List<Long>): Long = bestSectorMs.sum()

    /** Distribución de tiempo por rango de velocidad: [bins] rangos desde 0 hasta vmax. */
    data class SpeedBin(val kmh: Int, val pct: Double)
    fun speedHistogram(t: LapTelemetry, bins: Int = 12): List<SpeedBin> {
        val sp = t.samples.map { it.speedKmh }.filter { it >= 0 }
        if (sp.isEmpty()) return emptyList()
        // The floor of 1 km/h keeps the bin width non-zero when every speed is 0.
        val vmax = sp.max().coerceAtLeast(1.0)
        val width = vmax / bins
        val counts = IntArray(bins)
        // With vmax 120 and 12 bins the width is 10, so 57 km/h falls in bin 5; vmax itself maps
        // to 12 and is clamped into bin 11.
        for (v in sp) { val bi = (v / width).toInt().coerceIn(0, bins - 1); counts[bi]++ }
        // Each bin is labelled by its midpoint, and its share is by sample count, not weighted by
        // time.
        return (0 until bins).map { b -> SpeedBin(((b + 0.5) * width).toInt(), counts[b] * 100.0 / sp.size) }
    }

    /** Estimador RPM+marcha a partir de la velocidad; no mide nada. Por defecto 6 marchas escalonadas. */
    data class GearRpm(val gears: Int, val maxRpm: Int, val gearOf: List<Int>)
    fun estimateGears(t: LapTelemetry, gears: Int = 6, rpmMin: Int = 3500, rpmMax: Int = 8500): GearRpm {
        val sp = t.samples.map { it.speedKmh }; val vmax = (sp.maxOrNull() ?: 0.0).coerceAtLeast(1.0)
        val gw = vmax / gears   // ancho por marcha en escalera simple
        /**
         * With vmax 180 and 6 gears, gw is 30, so 75 km/h is gear 3; speeds at vmax are clamped to
         * the top gear.
         */
        val gearOf = sp.map { ((it / gw).toInt() + 1).coerceIn(1, gears) }
        /**
         * RPM rises linearly inside each gear's band: 75 km/h in gear 3 has frac (75 − 60) / 30 =
         * 0.5, so 3500 + 5000 × 0.5 = 6000. Only the largest value is kept.
         */
        val maxRpm = sp.mapIndexed { i, v ->
            val g = gearOf[i]; val lo = (g - 1) * gw; val frac = ((v - lo) / gw).coerceIn(0.0, 1.0)
            (rpmMin + (rpmMax - rpmMin) * frac).toInt()
        }.fold(0) { acc, rpm -> maxOf(acc, rpm) }
        return GearRpm(gears, maxRpm, gearOf)
    }

    /** Ranking por pérdida de TIEMPO en curva (teórica): (índice, Δs_tiempo, apex_delta_kmh). */
    data class CornerLoss(val indice: Int, val lossS: Double, val apexDelta: Double)
    fun cornerRanking(cur: LapTelemetry, ref: LapTelemetry?): List<CornerLoss> {
        if (ref == null) return emptyList()
        val n = minOf(cur.corners.size, ref.corners.size)
        return (0 until n).map { i ->
            val c = cur.corners[i]; val r = ref.corners[i]
            // Positive lossS means more time in the corner than the reference; the descending sort
            // lists the biggest losses first.
            CornerLoss(c.indice, (c.timeInCornerMs - r.timeInCornerMs) / 1000.0, c.apexSpeedKmh - r.apexSpeedKmh)
        }.sortedByDescending { it.lossS }
    }
}
