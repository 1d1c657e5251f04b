/*
 * Renders a two-page A4 telemetry report into a PdfDocument, writes it to the app cache and can
 * hand the resulting file to the system share sheet. generate drives the whole process. Page 1
 * gets the shared header, the session key/value pairs and two rows of KPI cards. When the lap has
 * more than three samples, it also gets four charts: a speed trace, a G-G scatter, a speed-tinted
 * track map and sector bars. Page 2 gets the lap table and the bullet list built by buildAnalysis.
 * The drawing helpers take absolute page coordinates, use the same size, margin and colour
 * constants, and get a fresh Paint from p for every draw call. Each page is started, drawn and
 * finished before the next one, and writeTo runs only after both pages are finished.
 */
package com.pelvivio.trackzero.telemetry

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlin.math.min

/**
 * Hoja de Telemetría de 2 páginas con PdfDocument, A4 a 72dpi (595x842pt).
 * Página 1: datos de sesión, KPIs y 4 gráficas GPS (velocidad, G-G, mapa de
 * trazada y sectores vs referencia). Página 2: tabla de vueltas y análisis en
 * lenguaje humano.
 */
object TelemetryPdf {

    /**
     * Page size in PDF points (1/72 inch), so 595 by 842 is A4; every coordinate in this object is
     * in the same units.
     */
    private const val W = 595
    private const val H = 842
    /**
     * Outer margin, used for left edges and for the right end of lines and the date (W - M = 559).
     */
    private const val M = 36
    /**
     * These 0xFF… literals exceed Int.MAX_VALUE and so are typed Long; toInt() wraps them into the
     * signed ARGB Int that Paint expects.
     */
    private const val NAVY = 0xFF0A1124.toInt()
    private const val NAVY2 = 0xFF142142.toInt()
    private const val RED = 0xFFFF2E43.toInt()
    private const val GREEN = 0xFF1F9D5B.toInt()
    private const val PURPLE = 0xFF7A45D6.toInt()
    private const val DIM = 0xFF6B7794.toInt()
    private const val LINE = 0xFFD8DEEC.toInt()

    /**
     * Splits milliseconds into minutes, seconds and millis, e.g. 83456 gives 1, 23 and 456,
     * printed as 1:23.456; minutes are unpadded and not capped at 59, and null prints a dash.
     */
    private fun fmt(ms: Long?): String {
        if (ms == null) return "—"
        val m = ms / 60000; val s = (ms % 60000) / 1000; val mm = ms % 1000
        return "%d:%02d.%03d".format(m, s, mm)
    }

    /**
     * Returns a new anti-aliased Paint on each call; shapes pass size 0 because text size is
     * unused for them, and bold is faked rather than taken from a bold typeface.
     */
    private fun p(color: Int, size: Float, bold: Boolean = false) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; textSize = size; isFakeBoldText = bold }

    /**
     * Draws a 92pt navy band with a 4pt red strip at its bottom (y 88 to 92), the logo block, the
     * page subtitle and the right-aligned date; both pages call it, so body content starts below y
     * 92.
     */
    private fun header(c: Canvas, info: TeleSheetInfo, subtitle: String) {
        c.drawRect(0f, 0f, W.toFloat(), 92f, p(NAVY, 0f))
        c.drawRect(0f, 88f, W.toFloat(), 92f, p(RED, 0f))
        // Logo cuadrado rojo "TZ"
        c.drawRoundRect(M.toFloat(), 26f, 70f, 60f, 8f, 8f, p(RED, 0f))
        c.drawText("TZ", 42f, 51f, p(Color.WHITE, 18f, true))
        c.drawText("TRACK", 82f, 44f, p(Color.WHITE, 20f, true))
        c.drawText("ZERO", 152f, 44f, p(RED, 20f, true))
        c.drawText(subtitle, 82f, 64f, p(0xFFAAB6D6.toInt(), 10f, true))
        c.drawText(info.fecha, W - M.toFloat(), 44f, p(0xFFAAB6D6.toInt(), 11f).apply { textAlign = Paint.Align.RIGHT })
    }

    /**
     * Centred 20pt above the page bottom; the analysis loop stops at H - 60 so bullets stay above
     * it.
     */
    private fun footer(c: Canvas) {
        c.drawText("Generado por TrackZero · sitio.example · Empresa Ejemplo",
            (W / 2).toFloat(), H - 20f, p(DIM, 8f).apply { textAlign = Paint.Align.CENTER })
    }

    /**
     * tele and ref may be null: without tele the speed KPIs show dashes, the charts are replaced
     * by a notice and page 2 has no analysis section.
     */
    @Throws(IOException::class)
    fun generate(ctx: Context, info: TeleSheetInfo, tele: LapTelemetry?,
                 ref: LapTelemetry?, laps: List<LapRow>): File {
        val doc = PdfDocument()

        // ── PÁGINA 1 ─────────────────────────────────────────────────────
        val p1 = doc.startPage(PdfDocument.PageInfo.Builder(W, H, 1).create())
        val c = p1.canvas
        c.drawColor(Color.WHITE)
        header(c, info, "HOJA DE TELEMETRÍA · pág 1/2")

        // y is the running baseline, and kv and kpi read it through the closure or a parameter, so
        // each row is drawn before y is advanced.
        var y = 128f
        // Datos de sesión
        fun kv(x: Float, k: String, v: String) {
            c.drawText(k.uppercase(), x, y, p(DIM, 8f, true))
            c.drawText(v, x, y + 15f, p(NAVY, 13f, true))
        }
        // Three columns at x = 36, 220 and 400; nullable fields fall back to a dash.
        kv(M.toFloat(), "Piloto", info.piloto)
        kv(220f, "Vehículo", info.vehiculo ?: "—")
        kv(400f, "Autódromo", info.autodromo)
        y += 40f
        kv(M.toFloat(), "Configuración", info.config)
        kv(220f, "Clima", info.clima ?: "—")
        kv(400f, "GPS", tele?.caps?.label ?: "GPS L1 · estándar")
        y += 46f

        // KPIs (filas de tarjetas)
        val colW = (W - 2 * M - 30) / 4f
        // colW = (595 - 72 - 30) / 4 = 123.25, so four cards plus three 10pt gaps exactly fill the
        // 523pt between margins; colX places card i at 36 + i * 133.25.
        fun kpi(x: Float, yy: Float, label: String, value: String, color: Int) {
            c.drawRoundRect(x, yy, x + colW, yy + 50f, 8f, 8f, p(0xFFF2F5FB.toInt(), 0f))
            c.drawText(label.uppercase(), x + 10f, yy + 18f, p(DIM, 8f, true))
            c.drawText(value, x + 10f, yy + 40f, p(color, 17f, true))
        }
        // Prefers the lap flagged as best and otherwise falls back to the smallest time; with no
        // laps the card shows a dash.
        val mejor = laps.firstOrNull { it.mejor } ?: laps.minByOrNull { it.tiempoMs }
        kpi(M.toFloat(), y, "Mejor vuelta", fmt(mejor?.tiempoMs), GREEN)
        kpi(colX(colW, 1), y, "Vuelta ideal", fmt(info.idealMs), PURPLE)
        kpi(colX(colW, 2), y, "Récord pista", fmt(info.recordMs), NAVY)
        kpi(colX(colW, 3), y, "Vel. máx", tele?.let { "%.0f km/h".format(it.maxSpeedKmh) } ?: "—", RED)
        // Advances by the 50pt card height plus a 10pt gap.
        y += 60f
        // Lap-time spread in seconds; a null result is shown as a dash.
        val cons = TelemetryAnalysis.consistencyStdS(laps.map { it.tiempoMs })
        kpi(colX(colW, 0), y, "Vel. prom", tele?.let { "%.0f km/h".format(it.avgSpeedKmh) } ?: "—", NAVY)
        kpi(colX(colW, 1), y, "Full gas", tele?.let { "%.0f%%".format(it.fullThrottlePct) } ?: "—", GREEN)
        kpi(colX(colW, 2), y, "Freno / coast", tele?.let { "%.0f%% / %.0f%%".format(it.brakingPct, it.coastPct) } ?: "—", RED)
        kpi(colX(colW, 3), y, "Consistencia", cons?.let { "σ %.2fs".format(it) } ?: "—", PURPLE)
        // Leaves room for the chart titles, which are drawn 4pt above each box.
        y += 72f

        // Gráficas (velocidad + G-G). Requiere muestras GPS.
        val half = (W - 2 * M - 20) / 2f
        // half = (523 - 20) / 2 = 251.5, so two charts sit side by side with a 20pt gutter; gh is
        // the height of the first chart row.
        val gh = 130f
        // At least four samples are needed before any chart is drawn; the reference speed series
        // uses the same threshold.
        if (tele != null && tele.samples.size > 3) {
            drawSpeedGraph(c, M.toFloat(), y, half, gh, tele, ref)
            drawGG(c, M + half + 20f, y, half, gh, tele)
            // Skips the chart height plus 40pt so the titles of the next row fit above its boxes.
            y += gh + 40f
            // Mapa de trazada + sectores vs referencia (lado a lado)
            val mapH = 150f
            drawTrackMap(c, M.toFloat(), y, half, mapH, tele, ref)
            drawSectorBars(c, M + half + 20f, y, half, mapH, tele, ref)
            y += mapH + 18f
            // Falls back to a default label when the telemetry carries no capability info.
            val conf = tele.caps?.confidence ?: "estándar"
            c.drawText(
                "PRECISO: velocidad · trazada · tiempos · reparto gas/freno (GPS $conf).   ESTIMADO: G · frenado · vehículo.",
                M.toFloat(), y, p(DIM, 8f)
            )
        } else {
            c.drawText("Sin muestras suficientes para graficar esta vuelta.", M.toFloat(), y, p(DIM, 10f))
        }
        footer(c)
        doc.finishPage(p1)

        // ── PÁGINA 2 ─────────────────────────────────────────────────────
        val p2 = doc.startPage(PdfDocument.PageInfo.Builder(W, H, 2).create())
        val c2 = p2.canvas
        c2.drawColor(Color.WHITE)
        header(c2, info, "VUELTAS Y ANÁLISIS · pág 2/2")
        var y2 = 130f

        // Tabla de vueltas
        c2.drawText("VUELTAS", M.toFloat(), y2, p(NAVY, 11f, true)); y2 += 8f
        c2.drawLine(M.toFloat(), y2, W - M.toFloat(), y2, p(LINE, 0f).apply { strokeWidth = 1f })
        y2 += 16f
        c2.drawText("#", M.toFloat(), y2, p(DIM, 9f, true))
        c2.drawText("TIEMPO", M + 40f, y2, p(DIM, 9f, true))
        c2.drawText("S1", M + 150f, y2, p(DIM, 9f, true))
        c2.drawText("S2", M + 220f, y2, p(DIM, 9f, true))
        c2.drawText("S3", M + 290f, y2, p(DIM, 9f, true))
        // At most 28 rows of 16pt each are drawn; laps beyond that are not printed.
        laps.take(28).forEach { lr ->
            y2 += 16f
            val col = if (lr.mejor) GREEN else NAVY
            c2.drawText("${lr.numero}", M.toFloat(), y2, p(DIM, 11f))
            c2.drawText(fmt(lr.tiempoMs) + if (lr.mejor) "  ◀ mejor" else "", M + 40f, y2,
                p(col, 11f, lr.mejor))
            // Sector columns start at M + 150 and step by 70pt, lining up with the S1 to S3
            // headers; only the first three sectors are printed.
            lr.sectores.take(3).forEachIndexed { i, s ->
                c2.drawText(fmt(s), (M + 150 + i * 70).toFloat(), y2, p(NAVY, 10f))
            }
        }
        y2 += 30f

        // Análisis en lenguaje humano (generado de los datos reales)
        if (tele != null) {
            c2.drawText("ANÁLISIS", M.toFloat(), y2, p(NAVY, 11f, true)); y2 += 8f
            c2.drawLine(M.toFloat(), y2, W - M.toFloat(), y2, p(LINE, 0f).apply { strokeWidth = 1f })
            y2 += 16f
            for (line in buildAnalysis(tele, info)) {
                // Stops at a baseline of 782 (H - 60), so a long analysis is cut off instead of
                // running into the footer at 822.
                if (y2 > H - 60) break
                c2.drawText("•  $line", M.toFloat(), y2, p(0xFF334066.toInt(), 10f))
                y2 += 15f
            }
        }
        footer(c2)
        doc.finishPage(p2)

        // Characters other than ASCII letters and digits in the track name become underscores, and
        // an epoch-millisecond suffix gives each export its own file name under cache/pdfs.
        val out = File(File(ctx.cacheDir, "pdfs").apply { mkdirs() },
            "telemetria_${info.autodromo.replace(Regex("[^A-Za-z0-9]"), "_")}_${System.currentTimeMillis()}.pdf")
        // The document is closed after writeTo, and also when opening or writing the file fails.
        try { FileOutputStream(out).use { doc.writeTo(it) } } finally { doc.close() }
        return out
    }

    private fun colX(colW: Float, i: Int) = M + i * (colW + 10f)

    /**
     * Both series use the vertical scale of this lap's top speed, while each is stretched
     * horizontally over its own total distance. Example: at 60% of the distance, 150 km/h against
     * a 200 km/h max in a 130pt box gives x = 0.6w and a point 122 * 0.75 + 4 = 95.5pt above the
     * bottom.
     */
    private fun drawSpeedGraph(c: Canvas, x: Float, y: Float, w: Float, h: Float,
                               t: LapTelemetry, ref: LapTelemetry?) {
        c.drawText("VELOCIDAD vs DISTANCIA" + if (ref != null) " (vs ref)" else "", x, y - 4f, p(NAVY, 9f, true))
        c.drawRoundRect(x, y, x + w, y + h, 6f, 6f, p(0xFFF7F9FD.toInt(), 0f))
        // A floor of 1 keeps the division away from zero when no speed was recorded.
        val maxV = t.maxSpeedKmh.coerceAtLeast(1.0)
        fun series(lap: LapTelemetry, color: Int) {
            // An empty distance list or a total under 1 m falls back to 1, which avoids dividing
            // by zero; cumDistanceM is indexed by the sample index.
            val maxD = (lap.cumDistanceM.lastOrNull() ?: 1.0).coerceAtLeast(1.0)
            val path = Path()
            lap.samples.forEachIndexed { i, s ->
                val sx = x + (w * (lap.cumDistanceM[i] / maxD)).toFloat()
                val sy = y + h - ((h - 8) * (s.speedKmh / maxV)).toFloat() - 4f
                if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
            }
            // The stroke width is picked by colour, so the current lap, drawn in RED, gets the
            // heavier 1.8pt line.
            c.drawPath(path, p(color, 0f).apply { style = Paint.Style.STROKE; strokeWidth = if (color == RED) 1.8f else 1.2f })
        }
        // The reference is drawn first so the current lap is painted over it.
        if (ref != null && ref.samples.size > 3) series(ref, 0xFFB9C2D8.toInt())
        series(t, RED)
        c.drawText("%.0f km/h".format(maxV), x + 4, y + 12f, p(DIM, 8f))
        if (ref != null) c.drawText("— tú   — ref", x + w - 70, y + 12f, p(DIM, 7f))
    }

    /** Barras por sector de la vuelta vs la referencia (impacto al cronómetro). */
    private fun drawSectorBars(c: Canvas, x: Float, y: Float, w: Float, h: Float,
                               t: LapTelemetry, ref: LapTelemetry?) {
        c.drawText("SECTORES" + if (ref != null) " vs REF" else "", x, y - 4f, p(NAVY, 9f, true))
        c.drawRoundRect(x, y, x + w, y + h, 6f, 6f, p(0xFFF7F9FD.toInt(), 0f))
        // Only positive sector times become bars; if none remain, a placeholder is drawn instead.
        val mine = t.sectorTimesMs.filter { it > 0 }
        if (mine.isEmpty()) { c.drawText("Sin sectores", x + 8, y + h / 2, p(DIM, 9f)); return }
        val refSec = ref?.sectorTimesMs ?: emptyList()
        // All bars use one scale: the largest positive time across both laps, with a floor of 1
        // ms.
        val maxMs = (mine + refSec.filter { it > 0 }).maxOrNull()?.coerceAtLeast(1L) ?: 1L
        val n = mine.size
        val gap = 10f
        // For three sectors in a 251.5pt box the width is (251.5 - 16 - 20) / 3 ≈ 71.8pt.
        val barW = (w - 16 - gap * (n - 1)) / n
        mine.forEachIndexed { i, sMs ->
            val bx = x + 8 + i * (barW + gap)
            // Bars stand on a baseline 20pt above the box bottom; using h - 44 leaves space for
            // the time label above the tallest bar.
            val bh = (h - 44) * (sMs.toFloat() / maxMs)
            val refMs = refSec.getOrNull(i)?.takeIf { it > 0 }
            // Navy when there is no positive reference for this index, green when faster, red when
            // equal or slower.
            val col = when {
                refMs == null -> NAVY
                sMs < refMs -> GREEN
                else -> RED
            }
            c.drawRoundRect(bx, y + h - 20 - bh, bx + barW, y + h - 20, 4f, 4f, p(col, 0f))
            c.drawText("S${i + 1}", bx, y + h - 6, p(DIM, 9f, true))
            c.drawText(fmt(sMs), bx, y + h - 24 - bh, p(NAVY, 8f, true))
            if (refMs != null) {
                // Difference in seconds: 31200 against 31850 ms gives -0.65, shown as is, while
                // slower sectors get an explicit plus sign.
                val d = (sMs - refMs) / 1000.0
                val txt = if (d <= 0) "%.2f".format(d) else "+%.2f".format(d)
                c.drawText(txt, bx + barW - 4, y + h - 6, p(col, 8f, true).apply { textAlign = Paint.Align.RIGHT })
            }
        }
    }

    /**
     * r = min(w, h) / 2 - 8, which is 57pt for a 251.5 by 130 box; 1.5g maps to r, so the inner
     * circle marks 0.75g, and 0.9g lateral lands 0.9 * 38 = 34.2pt right of centre.
     */
    private fun drawGG(c: Canvas, x: Float, y: Float, w: Float, h: Float, t: LapTelemetry) {
        c.drawText("DIAGRAMA G-G (círculo de fricción)", x, y - 4f, p(NAVY, 9f, true))
        c.drawRoundRect(x, y, x + w, y + h, 6f, 6f, p(0xFFF7F9FD.toInt(), 0f))
        val cx = x + w / 2; val cy = y + h / 2
        val r = min(w, h) / 2 - 8
        // Círculos de referencia (0.75g y 1.5g) y ejes
        c.drawCircle(cx, cy, r, p(LINE, 0f).apply { style = Paint.Style.STROKE; strokeWidth = 1f })
        c.drawCircle(cx, cy, r / 2, p(LINE, 0f).apply { style = Paint.Style.STROKE; strokeWidth = 0.6f })
        c.drawLine(cx - r, cy, cx + r, cy, p(LINE, 0f).apply { strokeWidth = 0.6f })
        c.drawLine(cx, cy - r, cx, cy + r, p(LINE, 0f).apply { strokeWidth = 0.6f })
        val scale = r / 1.5f   // 1.5g llena el radio
        t.samples.forEach { s ->
            val px = cx + (s.gLat * scale).toFloat().coerceIn(-r, r)
            // Canvas y grows downward, so longitudinal G is subtracted to plot positive values
            // upward.
            val py = cy - (s.gLong * scale).toFloat().coerceIn(-r, r)   // +gLong hacia arriba
            // Semi-transparent dots show sample density where they overlap.
            c.drawCircle(px, py, 1.4f, p(RED, 0f).apply { alpha = 130 })
        }
        c.drawText("1.5g", cx + r - 16, cy - 3f, p(DIM, 7f))
    }

    // Escala velocidad lenta (verde) → rápida (rojo): heatmap del mapa.
    private fun heat(v: Double, maxV: Double): Int {
        // f is speed over max clamped to 0..1, and each channel is interpolated linearly toward
        // RED; f = 0.5 gives rgb(149, 127, 96).
        val f = (v / maxV.coerceAtLeast(1.0)).coerceIn(0.0, 1.0)
        val r = (43 + 212 * f).toInt()        // 2b:d1:7e -> ff:2e:43
        val g = (209 + (46 - 209) * f).toInt()
        val b = (126 + (67 - 126) * f).toInt()
        return Color.rgb(r, g, b)
    }

    /** Trazada teñida por velocidad + marcadores de frenado (punto rojo) y ápex, más
     *  superposición de la traza de referencia (línea fina) si existe. */
    private fun drawTrackMap(c: Canvas, x: Float, y: Float, w: Float, h: Float,
                             t: LapTelemetry, ref: LapTelemetry?) {
        c.drawText("TRAZADA · heatmap velocidad + frenado/apex", x, y - 4f, p(NAVY, 9f, true))
        c.drawRoundRect(x, y, x + w, y + h, 6f, 6f, p(0xFFF7F9FD.toInt(), 0f))
        // With fewer than two samples only the empty frame and title are drawn.
        if (t.samples.size < 2) return

        val lats = t.samples.map { it.lat }; val lons = t.samples.map { it.lon }
        val minLa = lats.min(); val maxLa = lats.max()
        val minLo = lons.min(); val maxLo = lons.max()
        val midLa = (minLa + maxLa) / 2.0
        // Longitude degrees are scaled by the cosine of the mid latitude so both axes share one
        // ground scale; at 60° latitude one degree of longitude counts as half a degree of
        // latitude.
        val cosL = Math.cos(Math.toRadians(midLa))
        val dx = (maxLo - minLo) * cosL
        val dy = (maxLa - minLa)
        // The minimum span avoids division by zero when all points share a latitude or longitude.
        val spanX = dx.coerceAtLeast(1e-9); val spanY = dy.coerceAtLeast(1e-9)
        val pad = 16f; val top = 28f
        // One scale for both axes keeps the track's shape; the offsets centre it in the box, and
        // 28pt of height is reserved for the legend.
        val scale = min((w - pad) / spanX, (h - top) / spanY)
        val offX = x + 8 + (w - pad - spanX * scale) / 2.0
        val offY = y + 10 + (h - top - spanY * scale) / 2.0
        fun sx(lon: Double) = (offX + ((lon - minLo) * cosL) * scale).toFloat()
        // Latitude is flipped so north, the largest latitude, sits at the top.
        fun sy(lat: Double) = (offY + ((maxLa - lat)) * scale).toFloat()

        // Ghost de la referencia debajo
        if (ref != null && ref.samples.size > 1) {
            // The reference uses the current lap's projection, so both traces line up.
            val gp = Path()
            ref.samples.forEachIndexed { i, s ->
                if (i == 0) gp.moveTo(sx(s.lon), sy(s.lat)) else gp.lineTo(sx(s.lon), sy(s.lat))
            }
            c.drawPath(gp, p(0xFFC4CCDE.toInt(), 0f).apply { style = Paint.Style.STROKE; strokeWidth = 1.4f })
        }
        // Línea tú, segmento a segmento teñido por velocidad
        val vMax = t.maxSpeedKmh
        // Each segment is tinted by the average speed of its two endpoints.
        for (i in 1 until t.samples.size) {
            val vAvg = (t.samples[i].speedKmh + t.samples[i - 1].speedKmh) / 2.0
            c.drawLine(sx(t.samples[i - 1].lon), sy(t.samples[i - 1].lat),
                sx(t.samples[i].lon), sy(t.samples[i].lat),
                p(heat(vAvg, vMax), 0f).apply { strokeWidth = 2.6f; strokeCap = Paint.Cap.ROUND })
        }
        // Marcadores de frenado (rojo) y ápex (morado)
        t.corners.forEach { cm ->
            if (cm.brakeLat != null && cm.brakeLon != null) {
                // A brake marker is drawn only when both of its coordinates exist; the apex marker
                // is always drawn.
                c.drawCircle(sx(cm.brakeLon), sy(cm.brakeLat), 3.5f, p(RED, 0f))
            }
            c.drawCircle(sx(cm.apexLon), sy(cm.apexLat), 2.5f, p(PURPLE, 0f))
        }
        // Leyenda
        c.drawText("● frenado  ● apex" + if (ref != null) "  — ref" else "", x + 8, y + h - 6, p(DIM, 8f))
    }

    /** Análisis autogenerado a partir de los datos reales de la vuelta. */
    private fun buildAnalysis(t: LapTelemetry, info: TeleSheetInfo): List<String> {
        // Collects page-2 bullets in order: fixed lines for speed, layout and vehicle estimates,
        // plus up to four corners, three straights and lines for optional sensors.
        val out = mutableListOf<String>()
        out += "Velocidad: máx ${"%.0f".format(t.maxSpeedKmh)} km/h · mín en apex " +
                "${"%.0f".format(t.minSpeedKmh)} km/h · promedio ${"%.0f".format(t.avgSpeedKmh)} km/h."
        // The G line appears only when the peak lateral G exceeds 0.05.
        if (t.maxLatG > 0.05) out += "Fuerzas G (estimado): ${"%.1f".format(t.maxLatG)}g lateral · " +
                "${"%.1f".format(t.maxBrakeG)}g frenada · ${"%.1f".format(t.maxAccelG)}g aceleración."
        out += "${t.corners.size} curvas · ${t.straights.size} rectas · " +
                "coast ${"%.0f".format(t.coastPct)}% (tiempo muerto) · " +
                "suavidad ${"%.0f".format(t.smoothness)}/100."
        t.corners.take(4).forEach {
            val dist = it.brakingDistM?.let { d -> " · frena ${"%.0f".format(d)} m" } ?: ""
            val trail = if (it.trailBraking) " · trail-braking" else ""
            out += "Curva ${it.indice}: entra ${"%.0f".format(it.entrySpeedKmh)} → apex " +
                    "${"%.0f".format(it.apexSpeedKmh)} → sale ${"%.0f".format(it.exitSpeedKmh)} km/h" +
                    "$dist$trail (estimado)."
        }
        t.straights.take(3).forEach {
            out += "Recta ${it.indice}: punta ${"%.0f".format(it.maxSpeedKmh)} km/h · " +
                    "aceleración ${"%.1f".format(it.accelG)}g."
        }
        // Módulos opcionales según sensores grabados (solo aparecen si hubo dato).
        t.maxLeanDeg?.let { out += "Inclinación máxima (moto): ${"%.0f".format(it)}°." }
        // The elevation line needs both extremes; it reports their difference as the total climb.
        val evmax = t.elevationMaxM; val evmin = t.elevationMinM
        if (evmax != null && evmin != null)
            out += "Elevación (barómetro): ${"%.0f".format(evmax - evmin)} m de desnivel."
        out += "Vehículo (estimado): G lat máx ${"%.1f".format(t.vehMaxLatG)}g · " +
                "vel. terminal ${"%.0f".format(t.vehTerminalKmh)} km/h" +
                (t.vehBrakingDistM?.let { " · dist. frenado ${"%.0f".format(it)} m" } ?: "") + "."
        // Added only when the ideal time is positive.
        info.idealMs?.let { if (it > 0) out += "Mejor vuelta de referencia: ${fmt(it)}." }
        return out
    }

    /** Comparte el PDF por el share sheet. */
    fun share(ctx: Context, f: File) {
        // getUriForFile needs a FileProvider registered under packageName + ".fileprovider" whose
        // paths cover the file; otherwise it throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an Activity,
        // and the read-URI grant lets the receiving app open the PDF.
        ctx.startActivity(
            Intent.createChooser(i, "Compartir hoja de telemetría").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
