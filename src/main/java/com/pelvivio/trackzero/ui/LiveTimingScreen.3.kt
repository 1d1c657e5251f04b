package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.live.LiveRow
import com.pelvivio.trackzero.ui.theme.tzBg2
import com.pelvivio.trackzero.ui.theme.tzGreen
import com.pelvivio.trackzero.ui.theme.tzPanel2
import com.pelvivio.trackzero.ui.theme.tzRed
import com.pelvivio.trackzero.ui.theme.tzText
import com.pelvivio.trackzero.ui.theme.tzTextDim
import com.pelvivio.trackzero.ui.theme.tzYellow

// One timing row for a car: position, number chip, driver and lap data, sector markers, interval and gap.
@Composable private fun F1Row(i: Int, r: LiveRow) {
    // Leader is the first row of the list, not the row whose pos is 1, so the caller must pass
    // rows sorted by position or the wrong car gets the leader tint, the dash interval and the
    // LÍDER label.
    val leader = i == 0
    // Chip colour cycles by row index and wraps, so with a 10-colour palette row 12 reuses colour
    // 2 and two cars can share a colour.
    val col = LT_COLORS[i % LT_COLORS.size]
    // Pit badge shows only for an exact, case-sensitive "PITS" state.
    val pit = r.estado == "PITS"
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
        .background(if (leader) tzGreen.copy(.08f) else tzBg2)
        .padding(horizontal = 8.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // POS + mov
        Row(Modifier.width(34.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${r.pos}", color = if (leader) tzGreen else tzTextDim,
                fontSize = 14.sp, fontWeight = FontWeight.Black)
            // Zero movement draws no arrow.
            if (r.mov > 0) Text("▲", color = tzGreen, fontSize = 8.sp)
            else if (r.mov < 0) Text("▼", color = tzRed, fontSize = 8.sp)
        }
        // chip número
        Box(Modifier.size(22.dp).clip(RoundedCornerShape(5.dp)).background(col),
            contentAlignment = Alignment.Center) {
            // A null car number leaves the chip blank instead of printing "null".
            Text((r.numero ?: "").toString(), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black)
        }
        // piloto + sub-statline
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(r.nombre, color = tzText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                if (r.fastest) { Spacer(Modifier.width(5.dp)); Text("⚡", fontSize = 10.sp) }
                if (pit) {
                    Spacer(Modifier.width(5.dp))
                    Box(Modifier.clip(RoundedCornerShape(4.dp)).background(tzYellow)
                        .padding(horizontal = 4.dp)) { Text("PIT", color = Color.Black,
                        fontSize = 8.sp, fontWeight = FontWeight.Black) }
                }
            }
            Text("V${r.lapCount} · últ ${fmtLap(r.lastMs)} · mej ${fmtLap(r.bestMs)}",
                color = tzTextDim, fontSize = 10.sp)
        }
        // S1 S2 S3
        Column(Modifier.width(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // With no sector data, three neutral placeholder bars are drawn. With data, at
                // most the first three sectors are drawn, and fewer than three leaves the strip
                // short.
                if (r.sectors.isEmpty()) {
                    repeat(3) { Box(Modifier.size(width = 10.dp, height = 5.dp)
                        .clip(RoundedCornerShape(2.dp)).background(tzPanel2)) }
                } else r.sectors.take(3).forEach { s ->
                    Box(Modifier.size(width = 10.dp, height = 5.dp).clip(RoundedCornerShape(2.dp))
                        .background(sectorColor(s.color)))
                }
            }
        }
        // INTERVALO
        Text(if (leader) "—" else gapStr(r.intv), color = tzTextDim,
            fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(46.dp))
        // GAP total
        Text(if (leader) "LÍDER" else gapStr(r.gap), color = if (leader) tzGreen else tzText,
            fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(48.dp))
    }
}
