package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.ui.theme.tzGreen
import com.pelvivio.trackzero.ui.theme.tzLine
import com.pelvivio.trackzero.ui.theme.tzPanel
import com.pelvivio.trackzero.ui.theme.tzPurple
import com.pelvivio.trackzero.ui.theme.tzRed
import com.pelvivio.trackzero.ui.theme.tzTextDim
import com.pelvivio.trackzero.ui.theme.tzYellow

// ─── Helpers ──────────────────────────────────────────────────────────────

private fun sectorColor(c: String?): Color = when (c) {
    "purple" -> tzPurple
    "green" -> tzGreen
    else -> tzYellow
}

// Gap in milliseconds shown as seconds, e.g. "+1.23"; a dash when there is no gap.
private fun gapStr(ms: Long?): String = when {
    ms == null -> "\u2014"
    // Zero and negative gaps both print as "+0.00", so the text never carries a minus sign.
    // Otherwise %.2f rounds, e.g. 1999 ms gives "+2.00".
    ms <= 0L -> "+0.00"
    else -> String.format("+%.2f", ms / 1000.0)
}

@Composable
private fun TabChip(label: String, on: Boolean, onClick: () -> Unit) {
    // Clip comes before background so the fill takes the rounded shape. Clickable sits before
    // padding, so the padded area is also tappable and its ripple is clipped to the corners.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (on) tzRed else tzPanel)
            .border(1.dp, if (on) tzRed else tzLine, RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 7.dp)
    ) {
        Text(text = label,
            color = if (on) Color.White else tzTextDim,
            fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
