/*
 * Packs every argument of the telemetry screen into a function object matching Compose's
 * (Composer, Int) signature, so the screen can be called later with a composer.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.Composer

import com.pelvivio.trackzero.telemetry.LapTelemetry

class TelemetryScreenLambda(
    private val tele: LapTelemetry,
    private val ref: LapTelemetry?,
    private val piloto: String,
    private val vehiculo: String,
    private val autodromo: String,
    private val config: String,
    private val laps: List<DoneLap>,
    private val recordMs: Long?,
    private val idealCalc: Long?,
    private val onBack: () -> Unit,
    private val items: List<Pair<String,String>>,
    private val selectedTab: Int,
    private val onSelect: (Int) -> Unit,
    private val busy: Boolean,
) : Function2<Composer, Int, Unit> {

    /**
     * Each call passes the stored values unchanged to TelemetryScreenContent, wrapped in restart
     * with the given composer and change mask.
     */
    override fun invoke(composer: Composer, changed: Int) {
        restart(composer, changed) { TelemetryScreenContent(tele, ref, piloto, vehiculo, autodromo, config, laps,
            recordMs, idealCalc, onBack, items, selectedTab, onSelect, busy) }
    }
}
