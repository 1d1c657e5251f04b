package com.pelvivio.trackzero.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Motor de fusión de sensores (MAX-GPS):
 *
 *  - Acelerómetro (preferentemente el no calibrado, con su bias restado) rotado al
 *    marco del mundo con el vector de rotación y suavizado con media móvil de 5 muestras.
 *  - TYPE_LINEAR_ACCELERATION como diagnóstico.
 *  - Altímetro barométrico con un offset aprendido lentamente contra la altitud del GPS.
 *  - ARCore como odómetro visual opcional; se descarta en la corrida si su velocidad
 *    contradice al GPS.
 *  - FILTRO 1D DE KALMAN sobre velocidad y distancia:
 *      PREDICCIÓN (lazo de 100 Hz): v ← v + a·dt y d ← d + v·dt.
 *      CORRECCIÓN (GPS): v ← v + K·(vGPS − v), con K = p/(p+R); R depende de la
 *        velocidad, de L5 y de la calidad. La distancia también se corrige contra
 *        la distancia GPS acumulada.
 *      Tras la primera corrección GPS (gpsPureMode) el lazo sólo acumula incertidumbre.
 */
class FusionEngine(context: Context) {

    private val sm = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val ar = ArOdometer(context.applicationContext)

    // ─── Sensores disponibles ───────────────────────────────────────────────
    val hasUncalAcc: Boolean = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED) != null
    val hasUncalGyro: Boolean = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED) != null
    val hasGameRot: Boolean = sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) != null
    val hasGravity: Boolean = sm.getDefaultSensor(Sensor.TYPE_GRAVITY) != null
    val hasBaro: Boolean = sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null

    init {
        Log.i(
            TAG,
            "Capacidades IMU: uncalAcc=$hasUncalAcc uncalGyro=$hasUncalGyro " +
                "gameRot=$hasGameRot gravity=$hasGravity baro=$hasBaro",
        )
    }

    // ─── Estado IMU ─────────────────────────────────────────────────────────
    @Volatile private var aMagH = 0f   // |aHoriz| (magnitud) para detección de parada
    @Volatile private var ahX = 0f     // aceleración horizontal filtrada X
    @Volatile private var ahY = 0f     // aceleración horizontal filtrada Y
    @Volatile var rollMode = false      // desactiva el anclaje a velocidad cero en parado

    /** Magnitud del bias del acelerómetro no calibrado (diagnóstico, [m/s²]). */
    @Volatile var accelBiasMag = 0f
        private set

    // ─── Estimador de velocidad: filtro 1D de Kalman ────────────────────────
    private var v = 0.0                // velocidad fusionada (Kalman) [m/s]
    private var d = 0.0                // distancia acumulada [m] (anclada al GPS)
    private var p = 4.0                // covarianza de la velocidad (incertidumbre inicial 2 m/s)
    private var q = 0.8                // ruido de proceso por segundo (se recalibra con el GPS)
    private var pd = 4.0               // covarianza de la posición [m²]
    private var vecX = 0.0             // vector de velocidad horizontal (x,y), para proyectar
    private var vecY = 0.0             // la aceleración sobre la dirección de marcha
    private var arDist = 0.0           // distancia según ARCore [m]
    @Volatile private var lastGpsSpeed = 0.0  // última velocidad GPS (para juzgar ARCore)
    private var arSuspectFrames = 0
    @Volatile var arTrusted = true     // ARCore confiable esta "corrida" (se apaga solo si
        private set                    // su velocidad contradice al GPS)

    @Volatile var distM = 0.0
        private set
    @Volatile var speedMps = 0.0
        private set

    // ─── Estimador de altitud: barómetro complementario ─────────────────────
    @Volatile var baroAltRawM: Double? = null
        private set
    private var altOffset = 0.0        // gps − baro (offset aprendido lentamente)
    private var altOffsetN = 0

    private var imuWindowNs = 0L
    private var imuCount = 0
    @Volatile var imuHz = 0.0
        private set

    private var loopJob: Job? = null
    // ─── Telemetría IMU cruda ───────────────────────────────────────────────
    /** Últimas lecturas del acelerómetro (con el bias ya restado si es el no calibrado). */
    @Volatile var rawAccelX: Float = 0f; private set
    @Volatile var rawAccelY: Float = 0f; private set
    @Volatile var rawAccelZ: Float = 0f; private set

    @Volatile var gpsPureMode = false   // se activa con la primera corrección GPS: el lazo deja de integrar la IMU

    // ─── Matriz de rotación (identidad hasta el primer vector de rotación) y media móvil ───
    private val rotM = FloatArray(9) { if (it % 4 == 0) 1f else 0f }
    private val maWx = FloatArray(5); private val maWy = FloatArray(5); private var maIdx = 0; private var maN = 0

    private val kLock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Una muestra fusionada por iteración del lazo
    private val _samples = MutableSharedFlow<FusedSample>(
        replay = 0, extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val samples: SharedFlow<FusedSample> = _samples

    data class FusedSample(
        val tNanos: Long,
        val distM: Double,
        val speedMps: Double,
        val accelMag: Float,
    )

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            when (e.sensor.type) {
                Sensor.TYPE_ACCELEROMETER_UNCALIBRATED -> {
                    // values[3..5] traen el bias estimado; se resta antes de procesar.
                    val bx = e.values[3]; val by = e.values[4]; val bz = e.values[5]
                    accelBiasMag = kotlin.math.sqrt(bx * bx + by * by + bz * bz)
                    onAccel(
                        e.values[0] - bx,
                        e.values[1] - by,
                        e.values[2] - bz,
                        e.timestamp,
                    )
                }
                Sensor.TYPE_ACCELEROMETER -> onAccel(e.values[0], e.values[1], e.values[2], e.timestamp)
                Sensor.TYPE_LINEAR_ACCELERATION -> {
                    linAccX = e.values[0]; linAccY = e.values[1]; linAccZ = e.values[2]
                }
                // Sólo las 4 primeras componentes del vector de rotación.
                Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR -> {
                    // Only the first four components are passed. If the call throws, rotM keeps
                    // its previous matrix.
                    val vls = if (e.values.size > 4) e.values.copyOfRange(0, 4) else e.values
                    try { SensorManager.getRotationMatrixFromVector(rotM, vls) } catch (_: Exception) {}
                }
                Sensor.TYPE_PRESSURE -> baroAltRawM = SensorManager.getAltitude(
                    SensorManager.PRESSURE_STANDARD_ATMOSPHERE,
                    e.values[0],
                ).toDouble()
            }
        }
        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }

    private var sensorThread: HandlerThread? = null

    /** Aceleración lineal (TYPE_LINEAR_ACCELERATION, sin gravedad); diagnóstico. */
    @Volatile var linAccX = 0f
        private set
    @Volatile var linAccY = 0f
        private set
    @Volatile var linAccZ = 0f
        private set
    fun getArState(): String = when { gpsPureMode -> "off(GPS-puro)"; !arTrusted -> "descartado"; ar.tracking -> "activo"; else -> "fallback" }
    val linAccMag: Float get() = Math.sqrt((linAccX * linAccX + linAccY * linAccY + linAccZ * linAccZ).toDouble()).toFloat()
    val arIntegrated: Double get() = ar.integrated
    val arTracking: Boolean get() = ar.tracking
    val arHz: Double get() = ar.framesHz

    // ═══════════════════════════════════════════════════════════════════════
    //  Procesamiento de la IMU cruda
    // ═══════════════════════════════════════════════════════════════════════

    private fun onAccel(ax: Float, ay: Float, az: Float, tNs: Long) {
        rawAccelX = ax; rawAccelY = ay; rawAccelZ = az
        // Proyección al mundo con la rotación más fresca, quitando el eje vertical.
        val wx = rotM[0] * ax + rotM[1] * ay + rotM[2] * az
        val wy = rotM[3] * ax + rotM[4] * ay + rotM[5] * az
        // Five-sample ring buffer. Until it fills, the mean is taken over maN samples only.
        maWx[maIdx] = wx; maWy[maIdx] = wy; maIdx = (maIdx + 1) % 5
        if (maN < 5) maN++
        var sx = 0f; var sy = 0f
        for (k in 0 until maN) { sx += maWx[k]; sy += maWy[k] }
        ahX = sx / maN
        ahY = sy / maN
        aMagH = kotlin.math.sqrt((ahX * ahX + ahY * ahY).toDouble()).toFloat()

        imuCount++
        if (imuWindowNs == 0L) imuWindowNs = tNs
        else if (tNs - imuWindowNs >= 1_000_000_000L) {
            // For example, 200 samples over 1.002 s gives ≈ 199.6 Hz. Counting restarts from the
            // sample that closed the window.
            imuHz = imuCount * 1e9 / (tNs - imuWindowNs)
            imuCount = 0
            imuWindowNs = tNs
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Ciclo de vida
    // ═══════════════════════════════════════════════════════════════════════

    @Volatile private var running = false

    /** Registra los sensores disponibles (con respaldo si falta el preferido), arranca ARCore y el lazo de 100 Hz. */
    fun start() {
        // Calling start() again while running has no effect, and stop() is likewise idempotent.
        if (running) return
        running = true
        val th = HandlerThread("dz-imu").apply { start() }
        sensorThread = th
        val h = Handler(th.looper)

        fun reg(type: Int, fallbackType: Int? = null, rate: Int = SensorManager.SENSOR_DELAY_FASTEST): String {
            var s = sm.getDefaultSensor(type)
            if (s == null && fallbackType != null) {
                s = sm.getDefaultSensor(fallbackType)
            }
            if (s != null) {
                sm.registerListener(listener, s, rate, h)
                return s.name
            }
            return "no disponible"
        }

        // Rate is the sampling period in microseconds: 10000 requests 100 Hz, 0 is
        // SENSOR_DELAY_FASTEST and 3 is SENSOR_DELAY_NORMAL.
        val acc = reg(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED, Sensor.TYPE_ACCELEROMETER, 10000)
        val gyro = reg(Sensor.TYPE_GYROSCOPE_UNCALIBRATED, Sensor.TYPE_GYROSCOPE, 10000)
        val rv = reg(Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_ROTATION_VECTOR, SensorManager.SENSOR_DELAY_FASTEST)
        val gr = reg(Sensor.TYPE_GRAVITY, null)
        reg(Sensor.TYPE_LINEAR_ACCELERATION, rate = 10000)
        val baro = if (hasBaro) reg(Sensor.TYPE_PRESSURE, null, SensorManager.SENSOR_DELAY_NORMAL) else "no disponible"

        // ARCore trust is reset on every start, so a discard lasts one run.
        arTrusted = true; arSuspectFrames = 0; lastGpsSpeed = 0.0
        ar.start()
        loopJob = scope.launch { estimatorLoop() }
        Log.i(
            TAG,
            "MAX-GPS ON · acc[$acc] gyro[$gyro] rot[$rv] grav[$gr] baro[$baro] · ARCore lanzando · lazo 100Hz ON",
        )
    }

    fun stop() {
        if (!running) return
        running = false
        loopJob?.cancel()
        loopJob = null
        sm.unregisterListener(listener)
        sensorThread?.quitSafely()
        sensorThread = null
        ar.stop()
        // Resetear integraciones
        synchronized(kLock) { v = 0.0; d = 0.0; p = 4.0; pd = 4.0; vecX = 0.0; vecY = 0.0; arDist = 0.0 }
        distM = 0.0; speedMps = 0.0
        rollMode = false
        gpsPureMode = false
        Log.i(TAG, "MAX-GPS OFF: sensores, ARCore y lazo 100Hz liberados (el teléfono enfría)")
    }

    fun markLaunch() {
        // Zeroes distance only. Speed and its covariance carry on across a launch mark.
        synchronized(kLock) { d = 0.0; pd = 4.0; arDist = 0.0 }
        distM = 0.0
    }

    /**
     * Corrección con un fix GPS: velocidad y distancia acumulada.
     * `quality` ∈ [0,1]; más calidad reduce el ruido de medición de la velocidad.
     */
    fun correct(gpsDistM: Double, gpsSpeedMps: Double, accuracyM: Float, l5: Boolean, quality: Double) {
        synchronized(kLock) {
            // Set on the first fix and cleared only by stop(). From then on the loop stops
            // integrating the IMU and ARCore, and only correct() changes v and d.
            gpsPureMode = true

            // ── Q y R ADAPTATIVOS POR VELOCIDAD + L5 ────────────────────────
            val speedKmh = gpsSpeedMps * 3.6
            // qFactor becomes the process noise per second that the loop adds to p and pd between
            // fixes.
            val qFactor = if (l5) {
                if (speedKmh < 30) 0.4 else if (speedKmh < 100) 0.8 else 1.5
            } else {
                if (speedKmh < 30) 0.8 else if (speedKmh < 100) 1.2 else 2.0
            }
            val rBase = if (l5) {
                when {
                    speedKmh < 30 -> 6.0
                    speedKmh < 100 -> 3.0
                    else -> 1.5
                }
            } else {
                when {
                    speedKmh < 30 -> 12.0
                    speedKmh < 100 -> 6.0
                    else -> 3.0
                }
            }
            q = qFactor
            lastGpsSpeed = gpsSpeedMps

            // ── Calidad: 1 → R×1.0, 0 → R×1.5 ──
            val clamped = quality.coerceIn(0.0, 1.0)
            // Quality scales R from 1.0× to 1.5×. For example, with L5 at 50 km/h, rBase is 3 and
            // quality 0.5 gives r = 1.25 × 3 = 3.75.
            val r = (1.5 - clamped * 0.5) * rBase

            // KALMAN de velocidad
            val k = p / (p + r)
            // Speed is never allowed below zero, even if the correction would overshoot.
            v = (v + k * (gpsSpeedMps - v)).coerceAtLeast(0.0)
            p = (p * (1 - k)).coerceAtLeast(0.2)

            // KALMAN de distancia: corrige la distancia total 'd'
            val rDist = (accuracyM * accuracyM / 16.0).coerceAtLeast(0.3)
            val kD = pd / (pd + rDist)
            d += kD * (gpsDistM - d)
            d = d.coerceAtLeast(0.0)
            pd = (pd * (1 - kD)).coerceAtLeast(0.2)
            // ARCore distance restarts from the corrected d, so later increments add onto the
            // GPS-anchored value.
            arDist = d

            // Reescala el vector de marcha a la velocidad corregida
            val speedMag = kotlin.math.sqrt(vecX * vecX + vecY * vecY)
            // Left alone below 0.2 so a near-zero vector is not blown up into an arbitrary
            // direction.
            if (speedMag > 0.2) {
                vecX = vecX * (v / speedMag)
                vecY = vecY * (v / speedMag)
            }
            distM = d
            speedMps = v
        }
    }

    /** Altitud fusionada: GPS + barómetro con corrección complementaria suave. */
    fun fusedAltitudeM(gpsAltM: Double): Double {
        val b = baroAltRawM
        return if (b == null) gpsAltM else {
            // Aprende el offset gps−baro lentamente (EMA del 2 %): el GPS fija el nivel,
            // el baro aporta la resolución fina.
            altOffset = if (altOffsetN == 0) gpsAltM - b else altOffset * .98 + (gpsAltM - b) * .02
            altOffsetN++
            b + altOffset
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Lazo del estimador a 100 Hz
    // ═══════════════════════════════════════════════════════════════════════

    private suspend fun estimatorLoop() {
        var prevNs = SystemClock.elapsedRealtimeNanos()
        var diagTick = 0
        while (running) {
            // Nominal 100 Hz. The actual step is measured from elapsedRealtimeNanos, not assumed.
            delay(10)
            // Diagnóstico MAX-GPS en vivo: basta `adb logcat -s DZ-FUSION`.
            if (++diagTick % 500 == 0) {
                Log.d(
                    TAG,
                    "STATUS v=${"%.1f".format(speedMps * 3.6)}km/h d=${"%.1f".format(distM)}m " +
                        "imuHz=${"%.0f".format(imuHz)} ar={track=${ar.tracking} " +
                        "hz=${"%.1f".format(ar.framesHz)} confiable=$arTrusted} " +
                        "gps=${"%.1f".format(lastGpsSpeed * 3.6)}km/h",
                )
            }
            val now = SystemClock.elapsedRealtimeNanos()
            // Clamps dt to 0–100 ms so a stalled or late iteration never integrates more than a
            // tenth of a second of acceleration in one step.
            val dt = ((now - prevNs) / 1e9).coerceIn(0.0, 0.1)
            prevNs = now

            val ax = ahX.toDouble()
            val ay = ahY.toDouble()

            val sV: Double
            val sD: Double
            // v, d, p and pd are shared with correct(). Values are copied out under the lock and
            // published after it.
            synchronized(kLock) {
                if (gpsPureMode) {
                    // ── Con GPS: sólo acumulación de incertidumbre; corrige correct() ──
                    p += q * dt
                    pd += q * dt
                    // Keeps ARCore distance in step with d and the travel vector cleared while
                    // only GPS drives the state.
                    arDist = d
                    vecX = 0.0; vecY = 0.0
                } else {
                    // ── PREDICCIÓN: aceleración proyectada sobre la dirección de marcha ──
                    vecX += ax * dt
                    vecY += ay * dt
                    val hyp = kotlin.math.sqrt(vecX * vecX + vecY * vecY)
                    // Projects the acceleration onto the direction of travel. Below 0.3 m/s that
                    // direction is meaningless, so the magnitude aMagH is used instead, which is
                    // never negative and so can only raise v.
                    val fAcc = if (hyp > 0.3) (vecX * ax + vecY * ay) / hyp else aMagH.toDouble()
                    v = (v + fAcc * dt).coerceAtLeast(0.0)
                    p += q * dt
                    d += v * dt
                    pd += q * dt
                    if (!ar.tracking) {
                        arDist = d
                    } else {
                        val drained = ar.drain()
                        if (drained != null) {
                            val (ds, dtAr) = drained
                            if (dtAr > 0.005) {
                                val vAr = ds / dtAr
                                // ARCore mucho más lento que el GPS durante 45 cuadros: se descarta.
                                if (lastGpsSpeed > 5.0 && vAr < lastGpsSpeed * 0.4) {
                                    arSuspectFrames++
                                    if (arSuspectFrames >= 45 && arTrusted) {
                                        arTrusted = false
                                        Log.w(
                                            TAG,
                                            "ARCore DESCARTADO esta corrida: vAr=${"%.1f".format(vAr * 3.6)}km/h " +
                                                "vs GPS=${"%.1f".format(lastGpsSpeed * 3.6)}km/h " +
                                                "(cámara viendo el interior) — sigue GPS+IMU",
                                        )
                                    }
                                } else if (arSuspectFrames > 0) {
                                    arSuspectFrames--
                                }
                                if (arTrusted) {
                                    arDist += ds
                                    // ARCore speed is fused with R = 1.5 and distance with R =
                                    // 2.0. The floors on p and pd are higher than after a GPS fix,
                                    // so ARCore never tightens the estimate as much as GPS does.
                                    val k = p / (p + 1.5)
                                    v = (v + (vAr - v) * k).coerceAtLeast(0.0)
                                    p = (p * (1 - k)).coerceAtLeast(0.6)
                                    val kd = pd / (pd + 2.0)
                                    d = (d + (arDist - d) * kd).coerceAtLeast(0.0)
                                    pd = (pd * (1 - kd)).coerceAtLeast(0.8)
                                } else {
                                    arDist = d
                                }
                            }
                        }
                    }
                    // Rescales the travel vector so its length follows the fused speed. Below 0.2
                    // m/s it is cleared, so the next prediction falls back to aMagH.
                    if (hyp > 0.2 && v > 0.2) {
                        vecX *= v / hyp
                        vecY *= v / hyp
                    } else if (v < 0.2) {
                        vecX = 0.0; vecY = 0.0
                    }
                }

                // Parado (GPS < 3 km/h y sin aceleración): ancla la velocidad a cero.
                if (!rollMode && lastGpsSpeed * 3.6 < 3.0 && aMagH < 0.5f) {
                    v = 0.0; vecX = 0.0; vecY = 0.0
                }
                sV = v
                sD = d
            }
            distM = sD
            speedMps = sV
            // tryEmit never suspends. With a 256-sample buffer and DROP_OLDEST, a collector
            // falling behind by more than about 2.5 s loses the oldest samples.
            _samples.tryEmit(FusedSample(
                tNanos = now,
                distM = sD,
                speedMps = sV,
                accelMag = aMagH,
            ))
        }
    }

    companion object {
        private const val TAG = "DZ-FUSION"
    }
}
