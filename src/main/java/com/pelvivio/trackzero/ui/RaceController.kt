/*
 * Turns a stream of GNSS locations into timed laps for one track configuration. Each fix updates
 * Compose-observable state, goes into a telemetry buffer, is checked against the track outline and
 * the pit area, and is then passed to LapTimingEngine. The engine's finish and sector events drive
 * the lap clock, the live delta and lap completion. A completed lap is judged valid or invalid,
 * compared with the best lap, added to doneLaps, queued in LapQueue and flushed in the caller's
 * scope. Nothing runs until start. Per-lap counters are reset only when a lap completes.
 */
package com.pelvivio.trackzero.ui

import android.content.Context
import android.location.Location

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.LapQueue
import com.pelvivio.trackzero.data.api.AutoConfigRequest
import com.pelvivio.trackzero.data.api.SectorReq
import com.pelvivio.trackzero.data.api.VueltaRequest
import com.pelvivio.trackzero.diag.TzLog
import com.pelvivio.trackzero.live.CarEstado
import com.pelvivio.trackzero.location.GnssRepository
import com.pelvivio.trackzero.telemetry.GpsCapabilityMonitor
import com.pelvivio.trackzero.telemetry.GpsCaps
import com.pelvivio.trackzero.telemetry.LapTelemetry
import com.pelvivio.trackzero.telemetry.TeleSample
import com.pelvivio.trackzero.telemetry.TelemetryAnalysis
import com.pelvivio.trackzero.telemetry.TelemetrySensors
import com.pelvivio.trackzero.timing.Fix
import com.pelvivio.trackzero.timing.GateType
import com.pelvivio.trackzero.timing.Geo
import com.pelvivio.trackzero.timing.LapTimingEngine
import com.pelvivio.trackzero.timing.LatLon
import com.pelvivio.trackzero.timing.TimingConfig
import com.pelvivio.trackzero.timing.TimingEvent

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

/**
 * Motor de carrera (sin UI): GPS → cruce de pórticos (LapTimingEngine) → vuelta → COLA LOCAL → sube.
 * La vuelta ya está cronometrada localmente; la subida es best-effort y, si falla,
 * la vuelta queda pendiente en la cola local.
 */
class RaceController(
    context: Context,
    private val autodromoId: Long,
    private val configId: Long,          // 0 = pista sin marca oficial (se corre y cronometra, NO se sube)
    timing: TimingConfig,
    private val trazado: List<List<Double>> = emptyList(), // trazado para el clasificador y el pasillo
    pitsJson: String? = null
) {
    private val pits: List<List<Double>> = runCatching {
        if (pitsJson.isNullOrBlank()) emptyList()
        else (Json.parseToJsonElement(pitsJson) as JsonArray)
            .map { p -> (p as JsonArray).map { it.toString().toDouble() } }
    }.getOrDefault(emptyList())

    private val cfg: TimingConfig = timing
    private val engine = LapTimingEngine(timing)
    private val gnss = GnssRepository(context.applicationContext)
    private val tsensors = TelemetrySensors(context)
    private val gpsMon = GpsCapabilityMonitor(context)
    /**
     * 0 means no fix has been seen yet, so the first dtFix is 0.
     */
    private var lastFixMs = 0L
    /**
     * Holds at most 4000 samples; the oldest are dropped first. A lap only gets the samples still
     * present when it completes.
     */
    private val teleBuf = ArrayDeque<TeleSample>()
    /**
     * Cumulative split times of the best valid lap, without its last sector. Stays null until the
     * first valid lap, and while it is null no live delta is computed.
     */
    private var bestCum: List<Long>? = null
    private var pitMsThisLap = 0L
    /**
     * Incremented together with lapCount and sent as numeroVuelta.
     */
    private var numero = 0
    private var job: Job? = null

    /**
     * Null until the first finish crossing. While it is null, the car is on the out-lap: pit time,
     * off-track and sector crossings are not charged to any lap.
     */
    private var lapStartMs: Long? by mutableStateOf(null)
    var offTrack by mutableStateOf(false); private set
    // Fuera de pista en algún momento de la vuelta en curso (invalida la vuelta).
    private var offTrackThisLap = false
    var lastLapMs: Long? by mutableStateOf(null); private set
    var bestLapMs: Long? by mutableStateOf(null); private set
    var liveDeltaMs: Long? by mutableStateOf(null); private set
    var sectorIdx by mutableStateOf(0); private set
    var lapCount by mutableStateOf(0); private set
    var gpsAccuracy: Float? by mutableStateOf(null); private set
    var speedKmh by mutableStateOf(0.0); private set
    var carLat: Double? by mutableStateOf(null); private set
    var carLon: Double? by mutableStateOf(null); private set
    var saveMsg: String? by mutableStateOf(null); private set
    val sectorSplits = mutableStateListOf<Long>()   // splits acumulados de la vuelta en curso
    val doneLaps = mutableStateListOf<DoneLap>()
    var gpsCaps: GpsCaps by mutableStateOf(GpsCaps(false, setOf("L1"), 0)); private set
    var lastLapTele: LapTelemetry? by mutableStateOf(null); private set
    var bestLapTele: LapTelemetry? by mutableStateOf(null); private set
    var improvedLast by mutableStateOf(false); private set
    var carEstado by mutableStateOf(CarEstado.EN_PISTA); private set

    /** Cronómetro en vivo (ms) desde el inicio de la vuelta en curso. */
    fun elapsedMs(now: Long): Long? = lapStartMs?.let { now - it }

    /** Tiempo predictivo temporal = mejor vuelta + delta en vivo. */
    fun predictiveMs(): Long? {
        // Null until a best lap exists; a missing delta counts as 0. Example: best 90000 ms and
        // delta +350 ms give 90350 ms.
        val b = bestLapMs ?: return null
        return b + (liveDeltaMs ?: 0L)
    }

    private val corridorM = 25.0              // distancia máxima (m) al trazado antes de considerar fuera de pista
    /**
     * Counted once from the config. When it is 0, the shortcut check never marks a lap invalid.
     */
    private val sectorGatesTotal = cfg.gates.count { it.type == GateType.SECTOR }
    /**
     * A set of gate indexes, so crossing the same sector gate twice counts once.
     */
    private val crossedSectorsThisLap = HashSet<Int>()
    /**
     * Read only by logGateEval to get the direction of movement. They are updated at the end of
     * onLoc, so during a fix they still hold the previous position.
     */
    private var prevLat: Double? = null
    private var prevLon: Double? = null
    private var sentidoLearned = false

    fun start(scope: CoroutineScope) {
        // A second call is ignored while collection runs; stop clears job so start works again.
        if (job != null) return
        tsensors.start(); gpsMon.start()
        job = scope.launch { gnss.locationUpdates().collect { loc -> onLoc(loc, scope) } }
    }

    fun stop() { job?.cancel(); job = null; tsensors.stop(); gpsMon.stop() }

    private fun onLoc(loc: Location, scope: CoroutineScope) {
        gpsAccuracy = loc.accuracy
        carLat = loc.latitude; carLon = loc.longitude
        // Android speed is in m/s. Without speed, speedKmh keeps its previous value, while the
        // telemetry sample stores 0.
        if (loc.hasSpeed()) speedKmh = loc.speed * 3.6
        gpsCaps = gpsMon.caps

        // Telemetría: muestra con G horizontal, inclinación y altitud (barómetro o GPS).
        val heading = if (loc.hasBearing()) loc.bearing.toDouble() else null
        val (gLong, gLat) = tsensors.horizontalG(heading)
        // Barometric altitude is preferred, then GPS altitude, otherwise null.
        val zAlt = tsensors.baroAltitude() ?: if (loc.hasAltitude()) loc.altitude else null
        val sample = TeleSample(
            loc.time, loc.latitude, loc.longitude,
            if (loc.hasSpeed()) loc.speed * 3.6 else 0.0,
            heading, loc.accuracy, gLong, gLat, tsensors.getLeanDeg(), zAlt
        )
        teleBuf.addLast(sample)
        while (teleBuf.size > 4000) teleBuf.removeFirst()
        val dtFix = if (lastFixMs == 0L) 0L else loc.time - lastFixMs
        lastFixMs = loc.time
        carEstado = CarEstado.classify(speedKmh, loc.accuracy, loc.latitude, loc.longitude, dtFix, trazado, pits)
        // Only gaps of 1 to 5000 ms during a lap are added, so the first fix, repeated timestamps
        // and long dropouts add nothing. Two PITS fixes 1000 ms apart add 1000 ms each, giving
        // 2000 ms, which is over the 1500 ms threshold below.
        if (carEstado == CarEstado.PITS && lapStartMs != null && dtFix in 1..5000) pitMsThisLap += dtFix   // tiempo acumulado en pits

        // Pasillo alrededor del TRAZADO: fuera de pista durante la vuelta la invalida.
        if (trazado.size >= 2 && loc.accuracy <= 30f) {
            // The check runs only with at least two outline points and accuracy of 30 m or better;
            // otherwise offTrack keeps its last value.
            val dist = CarEstado.distToPolylineM(loc.latitude, loc.longitude, trazado)
            val off = dist > corridorM
            offTrack = off
            // Leaving the corridor on the out-lap does not invalidate the next lap. Once set,
            // offTrackThisLap stays true until the lap completes, even after returning to the
            // track.
            if (off && lapStartMs != null) {
                offTrackThisLap = true
                TzLog.race("FUERA DE PISTA dist=%.0fm (pasillo=%.0f) → vuelta inválida".format(dist, corridorM))
            }
        }

        val speedNow = if (loc.hasSpeed()) loc.speed * 3.6 else 0.0
        TzLog.gps("lat=%.6f lon=%.6f acc=%.1fm v=%.1fkmh hdg=%s %s sat=%d gL=%.2f gLat=%.2f"
            .format(loc.latitude, loc.longitude, loc.accuracy, speedNow,
                heading?.let { "%.0f".format(it) } ?: "-",
                if (gpsCaps.dualFrequency) "L5" else "L1", gpsCaps.satellitesUsed, gLong, gLat))

        // Called before prevLat and prevLon are updated, so it measures movement from the previous
        // fix.
        logGateEval(loc) // diagnóstico de gating (dirección/distancia/precisión)

        // Fix gets speed in m/s, unlike the km/h values used elsewhere in this class.
        val f = Fix(loc.time, loc.latitude, loc.longitude,
            if (loc.hasSpeed()) loc.speed.toDouble() else 0.0,
            if (loc.hasBearing()) loc.bearing.toDouble() else null, loc.accuracy)
        // One fix can yield several events; they are handled in the order the engine returns them.
        for (ev in engine.onFix(f)) when (ev) {
            is TimingEvent.GateCrossed -> if (ev.type == GateType.META) {
                // Restarts the live clock, delta and splits. Off-track, pit and sector
                // accumulators are cleared only on LapCompleted.
                lapStartMs = ev.tMs; sectorIdx = 0; liveDeltaMs = 0L; sectorSplits.clear()
                TzLog.race("CRUCE META t=${ev.tMs} (interpolado) → inicia vuelta ${lapCount + 1}")
            } else {
                // sectorIdx also grows on the out-lap, but the next finish crossing sets it back
                // to 0.
                sectorIdx += 1
                // Crossings before the first finish line (out-lap) belong to no lap.
                if (lapStartMs != null) crossedSectorsThisLap += ev.gateIndex
                // splits vivos contra el mejor acumulado
                val start = lapStartMs; val cum = bestCum
                if (start != null) {
                    sectorSplits += ev.tMs - start
                    // Sector n is compared with cum[n-1]. Example: cum = [30000, 62000] and the
                    // second crossing at 61500 ms into the lap give a delta of -500 ms. The size
                    // check stops extra crossings from indexing past the list.
                    if (cum != null && sectorIdx - 1 < cum.size)
                        liveDeltaMs = (ev.tMs - start) - cum[sectorIdx - 1]
                }
                TzLog.race("CRUCE SECTOR $sectorIdx t=${ev.tMs} split=${lapStartMs?.let { ev.tMs - it }}ms")
            }
            is TimingEvent.LapCompleted -> {
                lastLapMs = ev.lapTimeMs; lapCount += 1; numero += 1
                val pitsMs = pitMsThisLap
                val tienePits = pitsMs > 1500                                             // más de 1,5 s en pits
                // Example: with 3 sector gates, crossing only gates {1, 2} marks the lap invalid
                // as "atajo".
                val porAtajo = sectorGatesTotal > 0 && crossedSectorsThisLap.size < sectorGatesTotal // no cruzó todos los sectores = atajo
                val invalida = offTrackThisLap || porAtajo
                // When both apply, off-track is reported rather than shortcut.
                val motivo = when { offTrackThisLap -> "fuera_de_pista"; porAtajo -> "atajo"; else -> null }
                TzLog.race("VUELTA ${ev.lapNumber} = ${ev.lapTimeMs}ms · sectores=${ev.sectorTimesMs} · vmax=${ev.vMaxKmh} · pits=${pitsMs}ms · invalida=$invalida ${motivo ?: ""}")
                // An invalid lap is never best. The first valid lap is always best, and an equal
                // time does not replace the best.
                val esMejor = if (invalida) false else (bestLapMs?.let { ev.lapTimeMs < it } ?: true)
                improvedLast = esMejor
                // Time range is inclusive at both ends.
                val lapSamples = teleBuf.filter { it.tMs in ev.startMs..ev.endMs }
                val tele = TelemetryAnalysis.analyze(ev.lapTimeMs, lapSamples, ev.sectorTimesMs, gpsCaps)
                lastLapTele = tele
                if (esMejor) {
                    bestLapMs = ev.lapTimeMs
                    // Sectors [30000, 32000, 28000] give [30000, 62000]; the last sector is left
                    // out because it ends at the finish.
                    bestCum = run { var a = 0L; ev.sectorTimesMs.dropLast(1).map { a += it; a } }
                    bestLapTele = tele
                }
                // Clears earlier best flags so only the new lap is marked best.
                if (esMejor) for (i in doneLaps.indices) doneLaps[i] = doneLaps[i].copy(best = false)
                doneLaps += DoneLap(numero, ev.lapTimeMs, ev.sectorTimesMs, esMejor, tienePits, pitsMs, invalida, motivo)
                saveLap(ev, tele, scope, valida = !invalida, motivo = motivo, tienePits = tienePits, tiempoPitsMs = pitsMs)
                learnSentido(ev, scope)   // auto-aprendizaje del sentido desde el anillo real
                // Reset after saveLap and learnSentido have used this lap's values.
                pitMsThisLap = 0L; offTrackThisLap = false; crossedSectorsThisLap.clear()
            }
        }

        prevLat = loc.latitude; prevLon = loc.longitude
    }

    /** Auto-aprendizaje (una sola vez): sentido por el área con signo del anillo. */
    private fun learnSentido(lap: TimingEvent.LapCompleted, scope: CoroutineScope) {
        // Runs at most once per controller, only for an official config and a track of 12 or more
        // points. The flag is set before the upload, so a failed upload is not retried.
        if (sentidoLearned || configId <= 0 || lap.track.size < 12) return
        sentidoLearned = true
        val pts = lap.track
        // Longitude is scaled by the cosine of the first point's latitude, then the shoelace sum
        // is taken with x = lon and y = lat. A positive sum means counter-clockwise. Example:
        // (lat, lon) points (0,0), (0,1), (1,1), (1,0) give a sum of 2, so the result is
        // "antihorario".
        val cosL = kotlin.math.cos(Math.toRadians(pts.first().lat))
        var area = 0.0
        for (i in pts.indices) { val a = pts[i]; val b = pts[(i + 1) % pts.size]; area += a.lon * cosL * b.lat - b.lon * cosL * a.lat }
        val sentido = if (area > 0) "antihorario" else "horario"
        TzLog.race("SENTIDO detectado por GPS = $sentido (area=$area) → guardando")
        // Failures are swallowed by runCatching and the response is not read.
        scope.launch { runCatching { App.api.autoConfig(autodromoId, AutoConfigRequest(sentido = sentido)) } }
    }

    /** Diagnóstico del gating (dirección + distancia a cada pórtico). */
    private fun logGateEval(loc: Location) {
        val pl = prevLat; val pp = prevLon
        // Null on the first fix, and then the direction check is reported as OK.
        val mov = if (pl != null && pp != null)
            Geo.bearingDeg(LatLon(pl, pp), LatLon(loc.latitude, loc.longitude)) else null
        // Only logged; it does not change timing here.
        val usable = loc.accuracy <= cfg.maxAccuracyM
        for (g in cfg.gates) {
            // Plain average of the two gate ends.
            val mx = (g.a.lat + g.b.lat) / 2.0; val my = (g.a.lon + g.b.lon) / 2.0
            val dist = Geo.distanceM(LatLon(loc.latitude, loc.longitude), LatLon(mx, my))
            val expRaw = g.expectedBearingDeg
            // invertSense turns the expected bearing around, for example 350 becomes 170.
            val exp = expRaw?.let { if (cfg.invertSense) (it + 180) % 360 else it }
            val align = if (mov != null && exp != null) Geo.angleDiff(mov, exp) else null
            val dirOk = align == null || align <= cfg.directionToleranceDeg
            // Solo loguea la meta y los pórticos cercanos (<=120m) para no saturar
            if (g.type != GateType.META && !(dist <= 120)) continue
            TzLog.race("EVAL ${g.type}#${g.index} dist=%.1fm mov=%s exp=%s align=%s dir=%s acc=%.1f usable=%s"
                .format(dist,
                    mov?.let { "%.0f".format(it) } ?: "-",
                    exp?.let { "%.0f".format(it) } ?: "-",
                    align?.let { "%.0f".format(it) } ?: "-",
                    if (dirOk) "OK" else "NO",
                    loc.accuracy,
                    if (usable) "si" else "NO(acc)"))
        }
    }

    private fun saveLap(lap: TimingEvent.LapCompleted, tele: LapTelemetry, scope: CoroutineScope, valida: Boolean = true, motivo: String? = null, tienePits: Boolean = false, tiempoPitsMs: Long = 0) {
        // The lap stays in doneLaps on screen but is neither queued nor uploaded.
        if (configId <= 0) {
            saveMsg = "Vuelta ${lap.lapNumber} ✓ (pista sin meta oficial — pídele a un admin que la guarde para subir tiempos)"
            return
        }
        // Each point becomes [lat, lon, tMs, speedKmh] using Kotlin number toString, which does
        // not depend on the phone's locale.
        val trackJson = lap.track.joinToString(",", "[", "]") {
            "[${it.lat},${it.lon},${it.tMs},${it.speedKmh}]"
        }
        // Sample times are made relative to t0. Each entry is [dt, gLong, gLat, lean, altitude],
        // with null where lean or altitude is missing.
        val t0 = tele.samples.firstOrNull()?.tMs ?: lap.startMs
        // Comprime: se queda con una de cada dos muestras para bajar el tamaño. Locale.US: el JSON
        // lleva punto decimal en cualquier idioma del teléfono.
        val sens = tele.samples.filterIndexed { i, _ -> i % 2 == 0 }.joinToString(",", "{\"v\":1,\"gps\":\"${if (tele.caps?.dualFrequency == true) "L5" else "L1"}\",\"s\":[", "]}") {
            "[${it.tMs - t0},${"%.2f".format(Locale.US, it.gLong)},${"%.2f".format(Locale.US, it.gLat)},${it.leanDeg?.let { l -> "%.1f".format(Locale.US, l) } ?: "null"},${it.altitudeM?.let { a -> "%.1f".format(Locale.US, a) } ?: "null"}]"
        }
        val req = VueltaRequest(
            autodromoId = autodromoId,
            configId = configId,
            tiempoMs = lap.lapTimeMs,
            numeroVuelta = numero,
            tCruceInicioMs = lap.startMs, tCruceFinMs = lap.endMs,
            velMaxKmh = lap.vMaxKmh, velMinKmh = lap.vMinKmh, velPromKmh = lap.vAvgKmh,
            gpsTrackJson = trackJson,
            sectores = lap.sectorTimesMs.mapIndexed { i, t -> SectorReq(i + 1, t) },
            sensoresJson = sens, valida = valida, motivoInvalida = motivo,
            tienePits = tienePits, tiempoPitsMs = tiempoPitsMs
        )
        // The flush below runs even if adding to the queue failed; queued only changes the
        // message.
        val queued = LapQueue.add(req)                    // COLA LOCAL
        scope.launch {
            // Any flush error is ignored, and the pending count decides the message. With no
            // network, for example, the message reads "guardada · N por subir".
            try { LapQueue.flush(App.api) } catch (e: Exception) { }   // best-effort
            val pend = LapQueue.getPendingCount()
            saveMsg = if (!queued) "Vuelta ${lap.lapNumber} no se pudo guardar en el teléfono"
                      else if (pend == 0) "Vuelta ${lap.lapNumber} guardada ✓"
                      else "Vuelta ${lap.lapNumber} guardada · $pend por subir"
        }
    }

}
