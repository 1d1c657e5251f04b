package com.pelvivio.trackzero.telemetry

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.LocationManager

import androidx.core.content.ContextCompat

// Monitor de TIPO de GPS.
//
// Android no expone L1/L5 como atributo directo; lo inferimos observando
// GnssStatus.Callback: hay L5 si algún satélite tiene frecuencia
// portadora en 1.16–1.30 GHz, y L1 si está en 1.52–1.61 GHz.
//
// El callback se registra solo si el permiso de ubicación fina está
// concedido; si no, start() no hace nada.
class GpsCapabilityMonitor(private val context: Context) {

    private val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var cb: GnssStatus.Callback? = null

    /**
     * This default holds until the first satellite update, and for good if permission is missing.
     * It is volatile so readers on other threads see each value the callback writes.
     */
    @Volatile var caps: GpsCaps = GpsCaps(dualFrequency = false, bands = setOf("L1"), satellitesUsed = 0)
        private set

    fun start() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return
        val gnssCb = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                val bands = sortedSetOf<String>()
                var used = 0
                for (i in 0 until status.satelliteCount) {
                    if (status.usedInFix(i)) used++
                    if (status.hasCarrierFrequencyHz(i)) {
                        val f = status.getCarrierFrequencyHz(i)
                        band(f)?.let { bands += it }
                    }
                }
                // With no satellite in a known band, L1 is assumed, so bands is never empty and
                // dualFrequency stays false.
                if (bands.isEmpty()) bands += "L1"
                val dual = "L5" in bands
                caps = GpsCaps(
                    dualFrequency = dual,
                    bands = bands,
                    satellitesUsed = used,
                )
            }
        }
        cb = gnssCb
        try {
            lm.registerGnssStatusCallback(gnssCb, null)
        } catch (_: Exception) { /* se ignora */ }
    }

    fun stop() {
        // Errors from unregistering are ignored, and cb is cleared either way.
        cb?.let { try { lm.unregisterGnssStatusCallback(it) } catch (_: Exception) {} }
        cb = null
    }

    private fun band(freqHz: Float): String? = when {
        // Both ranges are inclusive, so 1176.45 MHz counts as L5 and 1575.42 MHz as L1. Any other
        // frequency adds no band.
        freqHz in 1.16e9..1.30e9 -> "L5"
        freqHz in 1.52e9..1.61e9 -> "L1"
        else -> null
    }
}
