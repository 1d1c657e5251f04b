package com.pelvivio.trackzero.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.pelvivio.trackzero.data.api.LineaDto
import com.pelvivio.trackzero.live.LiveClient
import com.pelvivio.trackzero.live.LivePilot
import com.pelvivio.trackzero.ui.theme.TzAccent2
import com.pelvivio.trackzero.ui.theme.TzYellow
import kotlin.math.cos
import kotlin.math.min
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

private fun readTarget(targetState: MutableState<Int?>): Int? = targetState.value
private fun writeTarget(targetState: MutableState<Int?>, value: Int?) { targetState.value = value }

// Banderas azul y negra: se envían al cliente en vivo con su motivo.
private fun sendAzulBandera(live: LiveClient, n: Int, azulOn: Boolean) =
    live.sendBandera("azul", n, azulOn, "deja pasar")
private fun sendNegraBandera(live: LiveClient, n: Int, negraOn: Boolean) =
    live.sendBandera("negra", n, negraOn, "sal de pista")

@Composable
private fun LiveTrackCanvas(
    trazado: List<List<Double>>,
    gates: List<LineaDto>,
    pitsJson: String?,
    pilots: List<LivePilot>
) {
    val pits = remember(pitsJson) {
        // Any malformed pits JSON, including quoted numbers, drops all pits rather than failing
        // the screen.
        runCatching {
            if (pitsJson.isNullOrBlank()) emptyList()
            else (Json.parseToJsonElement(pitsJson) as JsonArray).map { p -> (p as JsonArray).map { it.toString().toDouble() } }
        }.getOrDefault(emptyList())
    }
    Canvas(Modifier.fillMaxSize().padding(14.dp)) {
        val lats = ArrayList<Double>(); val lons = ArrayList<Double>()
        // Track points are stored as [lon, lat]. Pilot positions also go into the bounds, so a
        // pilot off the track stays in view.
        trazado.forEach { lons.add(it[0]); lats.add(it[1]) }
        pilots.forEach { p -> val la = p.lat; val lo = p.lon; if (la != null && lo != null) { lats.add(la); lons.add(lo) } }
        if (lats.size < 2) return@Canvas
        val minLa = lats.min(); val maxLa = lats.max(); val minLo = lons.min(); val maxLo = lons.max()
        // Longitude degrees shrink by cos(latitude), so they are scaled by the cosine of the mid
        // latitude. At 40°, cos is about 0.766, so one degree of longitude is drawn about 0.77
        // times as wide as one degree of latitude.
        val cosL = cos(Math.toRadians((minLa + maxLa) / 2.0))
        // The 1e-9 floor stops a division by zero when every point shares one longitude. The next
        // line does the same for latitude.
        val rx = ((maxLo - minLo) * cosL).coerceAtLeast(1e-9)
        val ry = (maxLa - minLa).coerceAtLeast(1e-9)
        // A single scale for both axes keeps the track's shape, and the smaller axis is centred by
        // the offsets.
        val sc = min(size.width / rx, size.height / ry)
        val offX = (size.width - rx * sc) / 2.0; val offY = (size.height - ry * sc) / 2.0
        // Proyecta lat/lon al lienzo (eje Y invertido, escala uniforme centrada).
        fun cpos(la: Double, lo: Double) = Offset(((lo - minLo) * cosL * sc + offX).toFloat(), (size.height - ((la - minLa) * sc + offY)).toFloat())

        if (trazado.size > 1) {
            val path = Path()
            trazado.forEachIndexed { i, c -> val o = cpos(c[1], c[0]); if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y) }
            drawPath(path, color = Color(0xFF1C2D54), style = Stroke(width = 18f, cap = StrokeCap.Round))
            drawPath(path, color = Color(0xFF2D7BFF).copy(alpha = 0.7f), style = Stroke(width = 3f, cap = StrokeCap.Round))
        }
        // Pits (polígono amarillo con etiqueta).
        if (pits.size >= 3) {
            val pp = Path()
            pits.forEachIndexed { i, c -> val o = cpos(c[1], c[0]); if (i == 0) pp.moveTo(o.x, o.y) else pp.lineTo(o.x, o.y) }
            pp.close()
            drawPath(pp, color = TzYellow.copy(alpha = 0.18f))
            drawPath(pp, color = TzYellow, style = Stroke(width = 2f))
            // The label sits at the mean of the vertices, not the polygon's area centroid.
            val cLa = pits.map { it[1] }.average(); val cLo = pits.map { it[0] }.average()
            drawLabel(this, "PITS", cpos(cLa, cLo), TzYellow)
        }
        // Líneas de tiempo (sectores en color de acento + meta negra/blanca) con etiqueta.
        gates.forEach { g ->
            val a = cpos(g.aLat, g.aLon); val b = cpos(g.bLat, g.bLon)
            // The label is raised 8 px so it does not sit on the line.
            val mid = Offset((a.x + b.x) / 2f, (a.y + b.y) / 2f - 8f)
            if (g.tipo == "meta") {
                // A wide black line under a narrower white one gives the finish line a dark
                // border.
                drawLine(Color.Black, a, b, 11f); drawLine(Color.White, a, b, 7f)
                drawLabel(this, "META", mid, Color.White)
            } else {
                drawLine(TzAccent2, a, b, 5f)
                drawLabel(this, "S" + g.orden, mid, TzAccent2)
            }
        }
        pilots.forEachIndexed { i, p ->
            val la = p.lat; val lo = p.lon
            if (la == null || lo == null) return@forEachIndexed
            // Colour follows list position, and pilots without a fix still use up an index.
            // Reordering the pilot list changes their colours.
            val col = LT_COLORS[i % LT_COLORS.size]
            val o = cpos(la, lo)
            drawCircle(color = col.copy(alpha = 0.30f), radius = 18f, center = o)
            drawCircle(color = col, radius = 9f, center = o)
            drawCircle(color = Color.White, radius = 9f, center = o, style = Stroke(width = 2f))
        }
    }
}

private fun drawLabel(scope: DrawScope, t: String, at: Offset, col: Color) {
    val p = Paint().apply {
        color = col.toArgb(); textSize = 20f; isAntiAlias = true
        typeface = Typeface.DEFAULT_BOLD
        setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
        textAlign = Paint.Align.CENTER
    }
    // Text is centred on at.x, and at.y is the baseline.
    scope.drawContext.canvas.nativeCanvas.drawText(t, at.x, at.y, p)
}
