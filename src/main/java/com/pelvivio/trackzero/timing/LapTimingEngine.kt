/*
 * Turns a stream of GPS fixes into gate-crossing and lap events. Each fix is paired with the
 * previous accepted fix; pairs with implausible implied speed or poor accuracy are dropped, and
 * the remaining segment is tested against every gate with direction and minimum-gap checks.
 * Crossing time and speed are interpolated along the segment, and a META crossing closes any open
 * lap with sector splits and speed stats, then opens the next lap. State carries over between
 * calls until reset().
 */
package com.pelvivio.trackzero.timing

class LapTimingEngine(private val cfg: TimingConfig) {

    private var prev: Fix? = null
    private var lastMetaMs: Long? = null
    private var lapNumber = 0
    private val lastGateCrossMs = HashMap<Int, Long>()   // por gate
    private var lapCrossings = mutableListOf<Long>()
    private var lapTrack = mutableListOf<TrackPoint>()
    private var vMax = 0.0
    private var vMin = Double.MAX_VALUE

    val lapOpen: Boolean get() = lastMetaMs != null
    fun elapsedMs(nowMs: Long): Long? = lastMetaMs?.let { nowMs - it }

    fun reset() {
        prev = null; lastMetaMs = null; lapNumber = 0
        lastGateCrossMs.clear(); lapCrossings = mutableListOf(); lapTrack = mutableListOf()
        vMax = 0.0; vMin = Double.MAX_VALUE
    }

    fun onFix(cur: Fix): List<TimingEvent> {
        // The first fix only anchors prev; no crossing can be detected without a segment.
        val p = prev ?: run { prev = cur; return emptyList() }
        val dt = cur.tMs - p.tMs
        // Equal or backward timestamps are skipped, which also keeps the speed division below from
        // dividing by zero.
        if (dt <= 0) return emptyList()

        // Filtro: señal poco confiable
        val speedInferred = Geo.distanceM(LatLon(p.lat, p.lon), LatLon(cur.lat, cur.lon)) / (dt / 1000.0)
        // prev stays unchanged here, so the next fix is measured against the last accepted one.
        if (speedInferred > cfg.maxImpliedSpeedMps) return emptyList()   // glitch
        if (cur.accuracyM > cfg.maxAccuracyM) {
            if (dt >= 3000) prev = cur    // gap: reancla para evitar salto falso
            return emptyList()
        }

        val events = mutableListOf<TimingEvent>()
        val a = LatLon(p.lat, p.lon)
        val b = LatLon(cur.lat, cur.lon)
        val moveBearing = Geo.bearingDeg(a, b)

        for (gate in cfg.gates) {
            val f = Geo.segmentCrossFraction(a, b, gate.a, gate.b) ?: continue

            // Dirección: el rumbo del movimiento debe coincidir con el esperado del gate
            val expected = gate.expectedBearingDeg?.let {
                if (cfg.invertSense) (it + 180.0) % 360.0 else it
            }
            if (expected != null && Geo.angleDiff(moveBearing, expected) > cfg.directionToleranceDeg) {
                continue    // cruzó de reversa / en dirección opuesta → ignorar
            }

            // Timestamp interpolado + velocidad interpolada
            val tCross = p.tMs + (dt * f).toLong()
            // Linear speed interpolation, converted from m/s to km/h by 3.6.
            val vCross = (p.speedMps + (cur.speedMps - p.speedMps) * f) * 3.6

            // Anti-doble-disparo
            val minGap = if (gate.type == GateType.META) cfg.minLapMs else cfg.minSectorMs
            val lastSame = lastGateCrossMs[gate.index]
            // The gap is checked per gate index against the interpolated time, so a META crossing
            // 5000 ms after the last one is ignored with the default 8000 ms minLapMs.
            if (lastSame != null && tCross - lastSame < minGap) continue
            lastGateCrossMs[gate.index] = tCross

            events.add(TimingEvent.GateCrossed(gate.index, gate.type, tCross, vCross))

            if (gate.type == GateType.META) {
                val openedAt = lastMetaMs
                if (openedAt != null) {
                    lapNumber++
                    val allCross = lapCrossings + tCross
                    // Crossings [0, 30000, 65000] plus tCross 90000 give splits [30000, 35000,
                    // 25000].
                    val sectorTimes = allCross.zipWithNext { x, y -> y - x }
                    val vPromedio = if (lapTrack.isNotEmpty()) lapTrack.map { it.speedKmh }.average() else 0.0
                    events.add(
                        TimingEvent.LapCompleted(
                            lapNumber = lapNumber,
                            lapTimeMs = tCross - openedAt,
                            sectorTimesMs = sectorTimes,
                            vMaxKmh = vMax,
                            vMinKmh = if (vMin == Double.MAX_VALUE) 0.0 else vMin,
                            vAvgKmh = vPromedio,
                            startMs = openedAt,
                            endMs = tCross,
                            track = lapTrack.toList()
                        )
                    )
                }
                // (re)abre vuelta en el mismo cruce
                lastMetaMs = tCross
                lapCrossings = mutableListOf(tCross)
                lapTrack = mutableListOf()
                vMax = 0.0; vMin = Double.MAX_VALUE
            } else if (lastMetaMs != null) {
                // Sector crossings before the first META are not recorded in any lap.
                lapCrossings.add(tCross)
            }
        }

        // This runs after the gate loop, so the fix that opens a lap becomes the first point of
        // the new track.
        if (lastMetaMs != null) {
            val v = cur.speedMps * 3.6
            lapTrack.add(TrackPoint(cur.tMs, cur.lat, cur.lon, v))
            if (v > vMax) vMax = v
            if (v < vMin) vMin = v
        }

        prev = cur
        return events
    }
}
