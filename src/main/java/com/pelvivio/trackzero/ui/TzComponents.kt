/*
 * Holds the building blocks the screens share: a top bar, two button styles, a bordered card, and
 * text formatters for lap times and gaps. The composables use the theme colors and a 12 dp corner
 * radius.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.ui.theme.TzAccent
import com.pelvivio.trackzero.ui.theme.TzBg2
import com.pelvivio.trackzero.ui.theme.TzLine
import com.pelvivio.trackzero.ui.theme.TzPanel
import com.pelvivio.trackzero.ui.theme.TzText

/** Barra superior: volver + título + acciones opcionales. */
@Composable
fun TzTopBar(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = {}) {
    // The title takes the width left between the back button and the actions, and is cut to one
    // line with an ellipsis.
    Row(Modifier.fillMaxWidth().background(TzBg2).padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("← Volver", color = TzText) }
        Text(title, Modifier.weight(1f), color = TzText, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        actions()
    }
}

/**
 * Filled accent button. enabled is the second parameter, so callers can pass it positionally after
 * the text, as the track screens do.
 */
@Composable
fun TzPrimaryButton(text: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled, modifier = modifier, shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = TzAccent, contentColor = Color.White)) {
        Text(text, fontWeight = FontWeight.Bold)
    }
}

/**
 * Outlined button with no enabled parameter, so the underlying button keeps its default enabled
 * state.
 */
@Composable
fun TzGhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, TzLine)) {
        Text(text, color = TzText)
    }
}

/** Tarjeta con borde de color. */
@Composable
fun TzCard(border: Color, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = TzPanel), border = BorderStroke(1.dp, border)) {
        Column(Modifier.padding(12.dp)) { content() }
    }
}

/** Milisegundos como m:ss.mmm (83456 → "1:23.456"); null → guion. */
fun fmtLap(ms: Long?): String {
    // Minutes are not wrapped into hours: 3,600,000 ms gives "60:00.000".
    if (ms == null) return "—"
    // For 83456: m = 83456 / 60000 = 1, s = 23456 / 1000 = 23, and mm = 456, giving "1:23.456".
    val m = ms / 60000; val s = (ms % 60000) / 1000; val mm = ms % 1000
    return "%d:%02d.%03d".format(m, s, mm)
}

/** Diferencia con el líder en segundos ("+1.234"); el líder (pos 1) o sin dato → guion. */
fun fmtGap(ms: Long?, pos: Int): String =
    if (pos <= 1 || ms == null) "—" else "+%.3f".format(ms / 1000.0)
