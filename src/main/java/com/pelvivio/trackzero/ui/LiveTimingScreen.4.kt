package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.live.LiveClient
import com.pelvivio.trackzero.live.LivePilot
import com.pelvivio.trackzero.ui.theme.tzAccent
import com.pelvivio.trackzero.ui.theme.tzBg2
import com.pelvivio.trackzero.ui.theme.tzPanel
import com.pelvivio.trackzero.ui.theme.tzText
import com.pelvivio.trackzero.ui.theme.tzTextDim

/**
 * Admin panel: general flags toggle race-wide, and blue/black flags go to one car chosen from
 * pilots.
 */
@Composable
private fun AdminBanderas(live: LiveClient, pilots: List<LivePilot>) {
    // Carro destino (solo para banderas individuales).
    var target by remember { mutableStateOf<Int?>(null) }

    Column(
        modifier = Modifier.fillMaxWidth().background(tzBg2).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // 1) Banderas generales.
        Text("BANDERAS (toca para activar/quitar)", color = tzTextDim, fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Read once so every chip compares against the same value in this pass.
            val previewBandera = live.banderaGeneral.value
            GENERALES.forEach { t ->
                val on = previewBandera == t
                val bg = flagColor(t)
                // The lambda captures the current on-state, so `on` is a key; otherwise a tap
                // after the flag changes would send the old state.
                val toggle = remember(live, t, on) { { live.sendBandera(t, null, on) } }
                Box(Modifier.clip(RoundedCornerShape(8.dp)).background(bg.copy(alpha = if (on) 1f else 0.22f))
                    .border(2.dp, bg, RoundedCornerShape(8.dp)).clickable { toggle() }
                    .padding(horizontal = 12.dp, vertical = 9.dp)) {
                    // Labels are the first four letters, so "amarilla" and "amarilla_roja" both
                    // read AMAR and differ only by flagColor. Active white and checkered chips get
                    // black text because their full-opacity fill is light.
                    Text(t.take(4).uppercase(), color = if (on && t == "blanca" || (on && t == "cuadros")) Color.Black else if (on) Color.White else bg,
                        fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }

        // 2) Carros para banderas individuales.
        if (pilots.isNotEmpty()) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text("A carro:", color = tzTextDim, fontSize = 11.sp, modifier = Modifier.align(Alignment.CenterVertically))
                pilots.forEach { p ->
                    val n = p.numero ?: return@forEach
                    val sel = target == n
                    // Tapping the selected car clears the target; keyed on sel so the lambda sees
                    // the current selection.
                    val onPick = remember(sel, n) { { target = if (sel) null else n } }
                    Box(Modifier.clip(RoundedCornerShape(7.dp)).background(if (sel) tzAccent else tzPanel)
                        .clickable { onPick() }
                        .padding(horizontal = 10.dp, vertical = 6.dp)) {
                        Text("#$n", color = if (sel) Color.White else tzTextDim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Local copy lets the delegated state smart-cast to Int inside the branch.
            val t = target
            if (t != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // AZUL (deja pasar)
                    val azulOn = live.banderaIndividual[t]?.startsWith("azul") == true
                    // A car's flag counts as active when its value starts with "azul", so suffixed
                    // values still match. azulOn is a key so the lambda sends the current state.
                    val onAzul = remember(live, t, azulOn) { { live.sendBandera(null, "azul", azulOn, t) } }
                    Box(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(tzAccent.copy(alpha = if (azulOn) 1f else 0.2f))
                        .border(1.dp, tzAccent, RoundedCornerShape(8.dp)).clickable { onAzul() }
                        .padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                        Text("#$t AZUL · deja pasar", color = if (azulOn) Color.White else tzAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    // NEGRA (sal)
                    val negraOn = live.banderaIndividual[t]?.startsWith("negra") == true
                    val onNegra = remember(live, t, negraOn) { { live.sendBandera(null, "negra", negraOn, t) } }
                    Box(Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF111419).copy(alpha = if (negraOn) 1f else 0.35f))
                        .border(1.dp, tzText, RoundedCornerShape(8.dp)).clickable { onNegra() }
                        .padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                        Text("#$t NEGRA · sal", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/**
 * List order sets the chip order on screen.
 */
private val GENERALES = listOf("verde", "amarilla", "roja", "cuadros", "blanca", "amarilla_roja")
