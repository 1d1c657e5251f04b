/*
 * Renders one lap's telemetry beside an optional reference lap in a tabbed, scrolling view. The
 * caller owns the tab state: items pairs a key with a chip label, selectedTab picks the chip, and
 * onSelect reports taps back so the caller can change selectedTab. The selected key chooses the
 * text rows: corners, straights, the lap list, or a summary. Whenever ref is given, a delta
 * against the reference closes the view.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.telemetry.LapTelemetry
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzGreen
import com.pelvivio.trackzero.ui.theme.TzRed
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim

/** Telemetría de una vuelta contra la referencia (la mejor), por pestañas. */
@Composable
fun TelemetryScreenContent(
    tele: LapTelemetry, ref: LapTelemetry?, piloto: String, vehiculo: String, autodromo: String, config: String,
    laps: List<DoneLap>, recordMs: Long?, idealCalc: Long?, onBack: () -> Unit,
    items: List<Pair<String, String>>, selectedTab: Int, onSelect: (Int) -> Unit, busy: Boolean,
) {
    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar("Telemetría", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(14.dp)) {
            Text("$piloto · $vehiculo", color = TzText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("$autodromo · $config", color = TzTextDim, fontSize = 12.sp)
            Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items.forEachIndexed { i, (_, label) ->
                    FilterChip(selected = i == selectedTab, onClick = { onSelect(i) }, label = { Text(label) })
                }
            }
            // busy only adds this notice; the rows below are still drawn from the current data.
            if (busy) Text("Generando…", color = TzTextDim, fontSize = 12.sp)
            // Adds the reference value in parentheses only when one is given, e.g. line("Vel.
            // máx", "182 km/h", "178") gives "Vel. máx: 182 km/h (ref 178)".
            fun line(k: String, v: String, r: String?) =
                "$k: $v" + (r?.let { " (ref $it)" } ?: "")
            // A selectedTab outside the range of items, or any key other than the three matched
            // here, falls through to the summary rows.
            val rows = when (items.getOrNull(selectedTab)?.first) {
                "curvas" -> tele.corners.map { c ->
                    "Curva ${c.indice}: ápice ${"%.0f".format(c.apexSpeedKmh)} km/h · salida ${"%.0f".format(c.exitSpeedKmh)} km/h"
                }
                "rectas" -> tele.straights.map { s -> "Recta ${s.indice}: máx ${"%.0f".format(s.maxSpeedKmh)} km/h · ${"%.0f".format(s.lengthM)} m" }
                "vueltas" -> laps.map { l -> "V${l.numero}  ${fmtLap(l.ms)}" + if (l.invalida) " ✗ ${l.motivo ?: ""}" else if (l.best) " ★" else "" }
                else -> listOf(
                    line("Vuelta", fmtLap(tele.lapTimeMs), ref?.let { fmtLap(it.lapTimeMs) }),
                    line("Vel. máx", "%.0f km/h".format(tele.maxSpeedKmh), ref?.let { "%.0f".format(it.maxSpeedKmh) }),
                    line("Vel. media", "%.0f km/h".format(tele.avgSpeedKmh), ref?.let { "%.0f".format(it.avgSpeedKmh) }),
                    line("Distancia", "%.0f m".format(tele.distanceM), null),
                    "Sectores: " + tele.sectorTimesMs.joinToString(" · ") { fmtLap(it) },
                    "Récord ${fmtLap(recordMs)} · ideal ${fmtLap(idealCalc)}",
                )
            }
            rows.forEach { Text(it, color = TzText, fontSize = 13.sp, modifier = Modifier.padding(vertical = 2.dp)) }
            ref?.let {
                // Positive means slower than the reference: 83456 against 82000 gives d = 1456,
                // shown as "+0:01.456" in red. A tie shows "+0:00.000" in green.
                val d = tele.lapTimeMs - it.lapTimeMs
                Text("Δ vs ref: ${if (d >= 0) "+" else "−"}${fmtLap(kotlin.math.abs(d))}", color = if (d <= 0) TzGreen else TzRed,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
            }
        }
    }
}
