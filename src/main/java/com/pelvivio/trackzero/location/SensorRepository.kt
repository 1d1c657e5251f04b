/*
 * Streams acceleration magnitudes as a cold flow: each collection registers a listener on the
 * linear-acceleration sensor, or on the raw accelerometer with gravity roughly removed, and
 * unregisters it when collection ends.
 */
package com.pelvivio.trackzero.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

import kotlin.math.abs
import kotlin.math.sqrt

class SensorRepository(context: Context) {
    private val sm = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /** Magnitud de aceleración lineal (sin gravedad), en m/s². */
    fun linearAcceleration(): Flow<Float> = callbackFlow {
        val linear = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        val sensor = linear ?: sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Decided once per collection, so one flow never mixes both kinds of reading.
        val fallback = linear == null

        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                val x = e.values[0]; val y = e.values[1]; val z = e.values[2]
                val mag = sqrt(x * x + y * y + z * z)
                // Con el acelerómetro crudo se resta la gravedad de forma aproximada
                val value = if (fallback) {
                    // A raw magnitude of 9.0 gives |9.0 − 9.80665| ≈ 0.81.
                    abs(mag - SensorManager.GRAVITY_EARTH)
                } else {
                    mag
                }
                // Drops the reading instead of blocking the sensor thread when the buffer is full.
                trySend(value)
            }
            override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
        }

        // With neither sensor present, nothing registers and the flow never emits until cancelled.
        sensor?.let {
            sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME)
        }
        awaitClose { sm.unregisterListener(listener) }
    }
}
