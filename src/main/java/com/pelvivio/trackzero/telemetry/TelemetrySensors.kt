package com.pelvivio.trackzero.telemetry

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Sensores para la telemetría: aceleración lineal (sin gravedad) + vector de rotación para
 * las g, gravedad para el ángulo de ladeo y barómetro para la altitud.
 */
class TelemetrySensors(context: Context) {

    private val sm = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * Device axes; until the first rotation vector arrives they are treated as east/north
     * unrotated.
     */
    @Volatile private var linAcc = floatArrayOf(0f, 0f, 0f)   // m/s², sin gravedad (body frame)
    @Volatile private var rot = FloatArray(9)
    @Volatile private var haveRot = false
    @Volatile private var pressureHpa: Float? = null

    // Vector gravedad del telefono (m/s²).
    @Volatile private var gravity = floatArrayOf(0f, 0f, 9.81f)

    // Angulo de ladeo en grados, calculado a partir de `gravity`. Null hasta el primer TYPE_GRAVITY.
    @Volatile private var leanDeg: Double? = null

    /** Ladeo actual del telefono en grados. Null si no hay vector de gravedad. */
    fun getLeanDeg(): Double? = leanDeg

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            when (e.sensor.type) {
                // The framework may reuse the event's array, so a copy is stored.
                Sensor.TYPE_LINEAR_ACCELERATION -> linAcc = e.values.copyOf()
                Sensor.TYPE_ROTATION_VECTOR -> { SensorManager.getRotationMatrixFromVector(rot, e.values); haveRot = true }
                Sensor.TYPE_PRESSURE -> pressureHpa = e.values[0]
                Sensor.TYPE_GRAVITY -> {
                    gravity = e.values.copyOf()
                    // Ladeo: atan2(gx, sqrt(gy² + gz²)).
                    val gx = e.values[0]; val gy = e.values[1]; val gz = e.values[2]
                    // Phone upright with gx = 9.81 and gy = gz = 0 gives 90°; flat with gx = 0
                    // gives 0°.
                    leanDeg = Math.toDegrees(atan2(gx.toDouble(), sqrt((gy * gy + gz * gz).toDouble())))
                }
            }
        }
        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }

    /**
     * Sensors the device lacks are skipped, leaving their fields at defaults.
     */
    fun start() {
        listOf(
            Sensor.TYPE_LINEAR_ACCELERATION,
            Sensor.TYPE_GRAVITY,
            Sensor.TYPE_ROTATION_VECTOR,
            Sensor.TYPE_PRESSURE,
        ).forEach { t ->
            sm.getDefaultSensor(t)?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME) }
        }
    }

    fun stop() { sm.unregisterListener(listener) }

    /** Altitud barométrica relativa (m) usando 1013.25 hPa de referencia. */
    fun baroAltitude(): Double? = pressureHpa?.let {
        // Standard pressure is used rather than local sea-level pressure, so only altitude
        // differences are meaningful.
        SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, it).toDouble()
    }

    /**
     * Descompone la aceleración del mundo en longitudinal ([gLong], + = acelerando) y lateral
     * ([gLat], + = hacia la derecha, en ángulo recto a la marcha). Sin rumbo degrada a
     * magnitud total en [gLong] y [gLat] = 0.
     */
    fun horizontalG(headingDeg: Double?): Pair<Double, Double> {
        // Aceleración en ejes del mundo: x = Este, y = Norte
        val m = if (haveRot) floatArrayOf(
            rot[0]*linAcc[0] + rot[1]*linAcc[1] + rot[2]*linAcc[2],
            rot[3]*linAcc[0] + rot[4]*linAcc[1] + rot[5]*linAcc[2],
            rot[6]*linAcc[0] + rot[7]*linAcc[1] + rot[8]*linAcc[2],
        ) else linAcc
        val e = m[0].toDouble()
        val n = m[1].toDouble()
        // Without a heading only the magnitude is known, so braking and accelerating both give a
        // non-negative gLong.
        if (headingDeg == null) return Pair(sqrt(e * e + n * n) / 9.81, 0.0)
        val h = Math.toRadians(headingDeg)
        // Heading runs clockwise from north, so 90° gives forward (1, 0), due east, and right (0,
        // -1), due south.
        val fE = sin(h); val fN = cos(h)        // dirección de la marcha
        val rE = cos(h); val rN = -sin(h)       // dirección a la derecha
        val gLong = (e * fE + n * fN) / 9.81
        val gLat = (e * rE + n * rN) / 9.81
        return Pair(gLong, gLat)
    }
}
