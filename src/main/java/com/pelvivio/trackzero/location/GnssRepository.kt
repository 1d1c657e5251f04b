package com.pelvivio.trackzero.location

import android.content.Context
import android.location.GnssMeasurement
import android.location.GnssMeasurementRequest
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.pelvivio.trackzero.domain.model.AgpsStatus
import com.pelvivio.trackzero.domain.model.SatStatus
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Fuente de datos GNSS: expone los flujos de posición, satélites y mediciones crudas.
 *
 *  - Posición/velocidad: Fused Location a PRIORITY_HIGH_ACCURACY con intervalo 0,
 *    más GPS_PROVIDER crudo en paralelo.
 *  - Satélites: LocationManager.registerGnssStatusCallback, que entrega vistos/usados
 *    y bandas por satélite.
 */
class GnssRepository(context: Context) {

    private val appContext = context.applicationContext
    private val fused = LocationServices.getFusedLocationProviderClient(appContext)
    private val locationManager =
        appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    // Elevación (grados) por constelación*1000+svid, cacheada desde gnssStatus.
    private val elevDeg = ConcurrentHashMap<Int, Float>()

    companion object {
        private const val TAG = "DZ-GNSS"
        // Por debajo de este umbral la portadora se trata como L5/E5a.
        private const val L5_MAX_HZ = 1_300_000_000f
        // Velocidad de la luz y semana GPS (ns) para reconstruir el pseudorrango.
        private const val C_M_PER_NS = 0.299792458
        private const val WEEK_NS = 604_800L * 1_000_000_000L
    }

    /** Flujo continuo de lecturas de constelación (una por ráfaga de satélites). */
    fun gnssStatus(): Flow<SatStatus> = callbackFlow {
        // This stays null until GPS_PROVIDER delivers its first fix. It is written and read only
        // on the main looper.
        var lastAccuracy: Float? = null
        val gpsAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        Log.i(TAG, "Iniciando GNSS · GPS_PROVIDER habilitado = $gpsAvailable")

        // Listener de GPS_PROVIDER: solo aporta la precisión del último fix.
        val locListener = object : android.location.LocationListener {
            override fun onLocationChanged(location: Location) {
                lastAccuracy = location.accuracy
            }
            @Deprecated("Deprecated in API 29")
            override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
            override fun onProviderEnabled(provider: String) { Log.i(TAG, "provider ON: $provider") }
            override fun onProviderDisabled(provider: String) { Log.w(TAG, "provider OFF: $provider") }
        }
        // If the provider is missing or the permission is refused, the error is logged and
        // satellite status still flows, just without accuracy.
        try {
            // 500 ms (2 Hz) en el hilo principal: el listener solo actualiza lastAccuracy.
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 500L, 0f, locListener, Looper.getMainLooper(),
            )
            Log.i(TAG, "requestLocationUpdates(GPS_PROVIDER) solicitado OK")
        } catch (e: Exception) {
            Log.e(TAG, "Fallo requestLocationUpdates: ${e.message}", e)
        }

        @Suppress("MissingPermission")
        val statusCb = object : GnssStatus.Callback() {
            override fun onStarted() { Log.i(TAG, "GNSS onStarted (motor encendido)") }
            override fun onStopped() { Log.i(TAG, "GNSS onStopped") }
            override fun onFirstFix(ttffMillis: Int) { Log.i(TAG, "GNSS primer fix en $ttffMillis ms") }

            override fun onSatelliteStatusChanged(status: GnssStatus) {
                val total = status.satelliteCount
                var used = 0
                var hasL5 = false
                for (i in 0 until total) {
                    if (status.usedInFix(i)) used++
                    if (status.hasCarrierFrequencyHz(i)) {
                        val freq = status.getCarrierFrequencyHz(i)
                        // Anything below 1.3 GHz counts here. gnssDetail counts only 1.164–1.189
                        // GHz, and gnssExtras excludes everything below 1.5 GHz.
                        if (freq < L5_MAX_HZ) hasL5 = true
                    }
                    // cacheo la elevación de CADA satélite visto (para el peso por satélite en gnssExtras)
                    elevDeg[status.getConstellationType(i) * 1000 + status.getSvid(i)] =
                        status.getElevationDegrees(i)
                }
                // Si el chip no reporta "usados" (algunos lo dejan en 0), muestro vistos.
                val displayUsed = if (used > 0) used else total
                // "Listo": ≥5 satélites usados o ≥10 vistos.
                val ready = used >= 5 || total >= 10
                Log.d(
                    TAG,
                    "sats vistos=$total usados=$used L5=$hasL5 acc=$lastAccuracy ready=$ready",
                )
                trySend(SatStatus(displayUsed, total, hasL5, lastAccuracy, ready))
            }
        }

        val reg = locationManager.registerGnssStatusCallback(statusCb, Handler(Looper.getMainLooper()))
        Log.i(TAG, "registerGnssStatusCallback registrado = $reg")

        awaitClose {
            Log.i(TAG, "Deteniendo GNSS (cerrando flujo de satélites)")
            locationManager.unregisterGnssStatusCallback(statusCb)
            locationManager.removeUpdates(locListener)
        }
    }

    /** Letra de la constelación para etiquetas (G, S, R, Q, C, E, I; "?" si es desconocida). */
    private fun constLetter(c: Int): String = when (c) {
        GnssStatus.CONSTELLATION_GPS -> "G"
        GnssStatus.CONSTELLATION_SBAS -> "S"
        GnssStatus.CONSTELLATION_GLONASS -> "R"
        GnssStatus.CONSTELLATION_QZSS -> "Q"
        GnssStatus.CONSTELLATION_BEIDOU -> "C"
        GnssStatus.CONSTELLATION_GALILEO -> "E"
        GnssStatus.CONSTELLATION_IRNSS -> "I"
        else -> "?"
    }

    /**
     * Satélites USADOS en el fix + HDOP/PDOP reales por NMEA GSA.
     * Complementa gnssExtras (señal cruda) con la realidad del fix.
     */
    fun gnssDetail(): Flow<GnssDetail> = callbackFlow {
        // These are -1 until a GSA sentence with numeric DOP fields arrives.
        var lastHdop = -1f
        var lastPdop = -1f
        val nmea = OnNmeaMessageListener { msg: String?, _: Long ->
            msg?.let {
                // Characters 3–5 hold the sentence type, so GSA is matched for any two-letter
                // talker (GP, GN, GL…).
                if (it.length <= 6 || !it.regionMatches(3, "GSA", 0, 3)) return@let
                // The checksum is cut first so the last field doesn't carry "*hh". When a field is
                // empty, toFloatOrNull fails and the previous value is kept. With several GSA
                // sentences per epoch, the last one wins.
                val s = it.substringBefore('*').split(',')
                // GSA: idx15 = PDOP, idx16 = HDOP
                if (s.size >= 17) {
                    s[15].toFloatOrNull()?.let { v -> lastPdop = v }
                    s[16].toFloatOrNull()?.let { v -> lastHdop = v }
                }
            }
        }
        @Suppress("MissingPermission")
        val statusCb = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                val total = status.satelliteCount
                var l5 = 0
                var used = 0
                var cn0Sum = 0.0
                var cn0N = 0
                val constCount = HashMap<Int, Int>()
                // A set, so a satellite reported on two bands appears once.
                val svids = HashSet<String>()
                for (i in 0 until total) {
                    if (status.hasCarrierFrequencyHz(i)) {
                        val f = status.getCarrierFrequencyHz(i)
                        if (f in 1.164e9f..1.189e9f) l5++
                    }
                    if (status.usedInFix(i)) {
                        val c = status.getConstellationType(i)
                        // A second band of the same satellite adds to neither count.
                        if (svids.add("${constLetter(c)}${status.getSvid(i)}")) {
                            used++
                            constCount[c] = (constCount[c] ?: 0) + 1
                        }
                        cn0Sum += status.getCn0DbHz(i)
                        cn0N++
                    }
                }
                // Si el chip no reporta "usados" por satélite, promedio sobre todos los vistos.
                if (cn0N == 0) for (i in 0 until total) { cn0Sum += status.getCn0DbHz(i); cn0N++ }
                // With no satellites at all, the average is 0.0.
                val avgCn0 = if (cn0N > 0) cn0Sum / cn0N else 0.0
                // The fixed order keeps the label stable between bursts, e.g. "G8 R5 E3".
                val order = listOf(
                    GnssStatus.CONSTELLATION_GPS, GnssStatus.CONSTELLATION_GLONASS,
                    GnssStatus.CONSTELLATION_GALILEO, GnssStatus.CONSTELLATION_BEIDOU,
                    GnssStatus.CONSTELLATION_QZSS, GnssStatus.CONSTELLATION_IRNSS,
                    GnssStatus.CONSTELLATION_SBAS,
                )
                val constStr = buildString {
                    for (c in order) constCount[c]?.let { n ->
                        if (isNotEmpty()) append(" ")
                        append("${constLetter(c)}$n")
                    }
                }
                trySend(GnssDetail(used, total, avgCn0, l5, constStr, lastHdop, lastPdop, svids))
            }
        }
        // The NMEA listener and the status callback share this main-looper handler, so lastHdop
        // and lastPdop are never written and read concurrently.
        val h = Handler(Looper.getMainLooper())
        var ok = false
        try {
            @Suppress("MissingPermission")
            ok = locationManager.registerGnssStatusCallback(statusCb, h)
        } catch (_: Exception) {}
        try {
            @Suppress("MissingPermission")
            locationManager.addNmeaListener(nmea, h)
        } catch (_: Exception) {}
        Log.i(TAG, "gnssDetail registrado=$ok (GnssStatus + NMEA HDOP/PDOP)")
        awaitClose {
            try {
                locationManager.unregisterGnssStatusCallback(statusCb)
            } catch (_: Exception) {}
            try {
                @Suppress("MissingPermission")
                locationManager.removeNmeaListener(nmea)
            } catch (_: Exception) {}
        }
    }

    /**
     * Posición a máxima frecuencia: Fused Location con intervalo 0 ms más GPS_PROVIDER
     * crudo (0 ms / 0 m) en paralelo; ambos emiten en el mismo flujo.
     */
    @Suppress("MissingPermission")
    fun locationUpdates(): Flow<Location> = callbackFlow {
        var lastT = 0L
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 0L)
            .setMinUpdateIntervalMillis(0L)
            .setMaxUpdateDelayMillis(0L)
            .setWaitForAccurateLocation(false)
            .setGranularity(Granularity.GRANULARITY_FINE)
            .build()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                val now = android.os.SystemClock.elapsedRealtime()
                // dt is 0 for the first fused fix.
                val dt = if (lastT > 0) now - lastT else 0L
                lastT = now
                // The speed is converted from m/s to km/h, with -1 meaning no speed. It is used
                // only for logging.
                val spd = if (loc.hasSpeed()) loc.speed * 3.6 else -1.0
                Log.d(TAG, "LOC[fused] dt=${dt}ms acc=${loc.accuracy}m spd=${"%.1f".format(spd)}km/h")
                trySend(loc)
            }
        }
        fused.requestLocationUpdates(request, callback, Looper.getMainLooper())

        // PROVEEDOR GPS CRUDO en paralelo, minTime=0: un callback por cada fix del
        // receptor, sin el límite de tasa del fused.
        val rawListener = object : android.location.LocationListener {
            override fun onLocationChanged(location: Location) {
                Log.d(TAG, "LOC[gps] acc=${location.accuracy}m spd=${"%.1f".format(location.speed * 3.6)}km/h")
                // The fused and raw fixes arrive interleaved in one flow. Location.getProvider
                // distinguishes them.
                trySend(location)
            }
            @Deprecated("Deprecated in API 29")
            override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        try {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0L, 0f, rawListener, Looper.getMainLooper(),
            )
        } catch (e: Exception) {
            Log.w(TAG, "GPS_PROVIDER crudo no disponible: ${e.message} (sigue el fused)")
        }
        Log.i(TAG, "Carrera MAX-GPS: Fused 0ms + GPS_PROVIDER crudo 0ms/0m iniciados")
        awaitClose {
            fused.removeLocationUpdates(callback)
            try { locationManager.removeUpdates(rawListener) } catch (_: Exception) {}
        }
    }

    // ===== Extras GNSS: calidad de señal + estabilidad del Doppler

    private class HatchSat { var smooth = 0.0; var prevAdr = 0.0; var n = 0 }

    /**
     * Extras de las mediciones crudas: dispersión Doppler ponderada por satélite
     * (w = (cn0/45)·(el/90)), multipath estimado con suavizado Hatch sobre GPS L1,
     * C/N0 medio, constelaciones y confianza. En Android 12+ usa Full Tracking.
     */
    fun gnssExtras(): Flow<GnssExtra> = callbackFlow {
        val sats = HashMap<Int, HatchSat>()        // constellation*1000+svid → estado Hatch
        var fullBias = 0L
        var clockResets = -1

        // mediciones crudas, solo satélites de buena señal (≥20 dB-Hz)
        val measCb = object : GnssMeasurementsEvent.Callback() {
            override fun onGnssMeasurementsReceived(event: GnssMeasurementsEvent) {
                try {
                    val clock = event.clock
                    // fullBias is latched from the first clock that reports it and kept until the
                    // hardware clock restarts or jumps (a new discontinuity count). Until it is
                    // latched, every Hatch step is skipped.
                    if (clock.hasFullBiasNanos() && (fullBias == 0L || clock.hardwareClockDiscontinuityCount != clockResets)) {
                        fullBias = clock.fullBiasNanos; clockResets = clock.hardwareClockDiscontinuityCount
                    }
                    var wsum = 0.0
                    var dopAcc = 0.0        // Σ |rate|·w  → dilución Doppler ponderada
                    var mpAcc = 0.0
                    var mpN = 0
                    var cn0Acc = 0.0
                    var usedN = 0
                    val usedConst = HashSet<Int>()
                    for (m in event.measurements) {
                        // The constellation count includes measurements later dropped for low C/N0
                        // or low elevation.
                        usedConst.add(m.constellationType)
                        if (m.cn0DbHz < 20.0) continue
                        // Elevations come only from gnssStatus(). If that flow isn't collected or
                        // the satellite hasn't been seen, 45° is assumed, which passes the 10°
                        // cut.
                        val elev = elevDeg[m.constellationType * 1000 + m.svid] ?: 45f
                        if (elev < 10f) continue        // descarto satélites muy bajos (multipath)
                        cn0Acc += m.cn0DbHz
                        usedN++
                        // Pondero CADA satélite por elevación + C/N0
                        val w = (m.cn0DbHz / 45.0) * (elev / 90.0)
                        dopAcc += abs(m.pseudorangeRateMetersPerSecond) * w
                        wsum += w

                        // Hatch por satélite: solo GPS con TOW decodificado.
                        if (fullBias != 0L
                            && m.constellationType == GnssStatus.CONSTELLATION_GPS
                            && (m.state and GnssMeasurement.STATE_TOW_DECODED) != 0
                        ) {
                            // Excluyo portadoras < 1.5 GHz (L5/E5a): solo L1.
                            val isL5 = m.hasCarrierFrequencyHz() && m.carrierFrequencyHz < 1.5e9f
                            if (!isL5) {
                                // pseudorrango a partir del tiempo de semana GPS + offsets
                                val tNs = (clock.timeNanos - fullBias) % WEEK_NS
                                // Range is transit time times c. For example, a 70 ms transit is
                                // 70 000 000 ns × 0.299792458 ≈ 20 985 km.
                                val prM = (tNs - m.receivedSvTimeNanos + m.timeOffsetNanos) * C_M_PER_NS
                                // Only values between 1e7 and 5e7 m reach the Hatch state. Others,
                                // such as a time that wrapped across the week boundary, skip this
                                // epoch without touching the satellite's state.
                                if (prM > 1e7 && prM < 5e7) {       // ~10.000–50.000 km, realista
                                    val key = m.constellationType * 1000 + m.svid
                                    val sat = sats.getOrPut(key) { HatchSat() }
                                    // A reset or cycle slip breaks the phase even while it is valid.
                                    val adrOk = (m.accumulatedDeltaRangeState and
                                        GnssMeasurement.ADR_STATE_VALID) != 0 && (m.accumulatedDeltaRangeState and
                                        (GnssMeasurement.ADR_STATE_RESET or GnssMeasurement.ADR_STATE_CYCLE_SLIP)) == 0
                                    if (adrOk && sat.n > 0) {
                                        // Hatch step. With nn = n+1 capped at 100, the new
                                        // pseudorange gets weight 1/nn and the carrier-propagated
                                        // previous value gets (nn-1)/nn. For example, n=1 gives
                                        // nn=2 and smooth = prM/2 + (smooth + ΔADR)/2. Once n
                                        // reaches 99, a fresh pseudorange always keeps at least 1%
                                        // weight.
                                        val nn = (sat.n + 1).coerceAtMost(100)
                                        // El pseudorrango ancla el nivel; la fase ADR aporta los deltas.
                                        sat.smooth = (prM / nn) + ((nn - 1.0) / nn) *
                                            (sat.smooth + (m.accumulatedDeltaRangeMeters - sat.prevAdr))
                                        sat.n = nn
                                    } else {
                                        // When ADR is invalid, n drops to 0. The next valid epoch
                                        // therefore resets again with n=1, so smoothing only
                                        // advances after two consecutive ADR-valid epochs.
                                        sat.smooth = prM            // reseteo
                                        sat.n = if (adrOk) 1 else 0
                                    }
                                    // prevAdr is stored on every accepted epoch, so ΔADR always
                                    // spans consecutive epochs, including right after a reset.
                                    sat.prevAdr = m.accumulatedDeltaRangeMeters
                                    // A satellite needs n ≥ 6 before its |prM - smooth| counts,
                                    // which keeps unconverged filters out of the multipath
                                    // average.
                                    if (sat.n > 5) {                // mide a partir de 6 ciclos
                                        mpAcc += abs(prM - sat.smooth)
                                        mpN++
                                    }
                                }
                            } // fin filtro L1
                        }      // fin hatch L1
                    }
                    val cn0Mean = if (usedN > 0) cn0Acc / usedN else 0.0
                    // multipathM stays null until some GPS L1 satellite has passed six smoothing
                    // steps.
                    val multipath = if (mpN > 0) mpAcc / mpN else null
                    // Confianza: C/N0 medio escalado, penalizado por el multipath
                    val conf = ((cn0Mean - 20.0) / 25.0).coerceIn(0.0, 1.0) *
                        (1.0 / (1.0 + (multipath ?: 0.0) / 8.0))   // ruido 8m → mitad de confianza
                    // Σw>0 ⟺ había satélites usables: evita promedio sobre 0/0 = NaN
                    trySend(GnssExtra(
                        dopplerWeightedMps = if (wsum > 0.0) dopAcc / wsum else null,
                        multipathM = multipath,
                        satsUsed = usedN,
                        constellations = usedConst.size,
                        avgCn0 = cn0Mean,
                        quality = conf,
                    ))
                } catch (e: Exception) {
                    Log.w(TAG, "GnssMeasurements: ${e.message}")
                }
            }
        }
        // The executor exists only on Android 12+. It is shut down both when registration throws
        // and when the flow closes.
        var fullExecutor: java.util.concurrent.ExecutorService? = null
        // ok is false when both the full-tracking and the legacy registration fail.
        val ok = try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val req = GnssMeasurementRequest.Builder().setFullTracking(true).build()
                val executor = java.util.concurrent.Executors.newSingleThreadExecutor()
                fullExecutor = executor
                val registered = locationManager.registerGnssMeasurementsCallback(req, executor, measCb)
                Log.i(TAG, "GNSS FULL TRACKING (Android 12+) activado: duty cycling OFF")
                registered
            } else {
                locationManager.registerGnssMeasurementsCallback(measCb, Handler(Looper.getMainLooper()))
            }
        } catch (e: Exception) {
            Log.w(TAG, "Full tracking no disponible (${e.message}); uso registro legacy")
            try { if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) fullExecutor?.shutdown() } catch (_: Exception) {}
            fullExecutor = null
            try {
                locationManager.registerGnssMeasurementsCallback(measCb, Handler(Looper.getMainLooper()))
            } catch (_: Exception) { false }
        }
        Log.i(TAG, "GNSS crudo registrado=$ok · Hatch L1 + Doppler ponderado + multiconstelación activos")
        awaitClose {
            try { locationManager.unregisterGnssMeasurementsCallback(measCb) } catch (_: Exception) {}
            // Shutdown del executor siempre al cerrar el flujo.
            try { if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) fullExecutor?.shutdown() } catch (_: Exception) {}
        }
    }

    /** true si hay una red activa con capacidad de Internet; false ante cualquier error. */
    private fun isNetworkAvailable(): Boolean = try {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        // No active network means false.
        val net = cm.activeNetwork ?: return false
        cm.getNetworkCapabilities(net)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ?: false
    } catch (_: Exception) {
        false
    }

    /**
     * A-GPS: pide al proveedor "gps" la inyección de asistencia (XTRA / tiempo) mediante
     * sendExtraCommand. Nunca lanza: si falla, devuelve el estado sin datos solicitados.
     */
    fun requestAgps(): AgpsStatus {
        val netOk = isNetworkAvailable()
        return try {
            val xtra = locationManager.sendExtraCommand(
                LocationManager.GPS_PROVIDER, "force_xtra_injection", null,
            )
            val time = locationManager.sendExtraCommand(
                LocationManager.GPS_PROVIDER, "force_time_injection", null,
            )
            Log.i(TAG, "A-GPS: inyección de asistencia (XTRA/time) solicitada vía red " +
                "(xtra=$xtra time=$time red=$netOk)")
            // The second flag is true when either injection command returned true.
            AgpsStatus(true, xtra || time, true, netOk)
        } catch (e: Exception) {
            Log.w(TAG, "A-GPS no soportado en este equipo: ${e.message}")
            // The network state is still reported when the commands throw.
            AgpsStatus(true, false, false, netOk)
        }
    }
}
