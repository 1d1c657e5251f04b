/*
 * Builds the live timing screen for one session. A LiveClient keyed on the session id connects
 * while the screen is shown and disconnects on dispose, and each recomposition reads its pilots,
 * timing rows, race lap, connection state and flags. Track outline, timing gates and pit polygon
 * load once per autodromo from the API's default config, and LiveTrackCanvas draws them with the
 * pilot positions by projecting lat/lon onto the canvas. Under the map, a tab switches between the
 * leaderboard and a static weather notice. Admins also get a panel that sends general flags, or
 * azul/negra to one car number, through LiveClient.sendBandera.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.LineaDto
import com.pelvivio.trackzero.live.CarEstado
import com.pelvivio.trackzero.live.LiveClient
import com.pelvivio.trackzero.ui.theme.TzAccent
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzCard
import com.pelvivio.trackzero.ui.theme.TzGreen
import com.pelvivio.trackzero.ui.theme.TzLine
import com.pelvivio.trackzero.ui.theme.TzPurple
import com.pelvivio.trackzero.ui.theme.TzRed
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim
import com.pelvivio.trackzero.ui.theme.TzYellow
import com.pelvivio.trackzero.ui.theme.TzAccent2
import kotlinx.coroutines.delay
import androidx.compose.foundation.clickable
import com.pelvivio.trackzero.ui.theme.TzPanel
import com.pelvivio.trackzero.live.LiveRow
import com.pelvivio.trackzero.ui.theme.TzBg2
import com.pelvivio.trackzero.ui.theme.TzPanel2
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.pelvivio.trackzero.live.LivePilot
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import kotlin.math.cos
import kotlin.math.min
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

// ─────────────────────────────────────────────────────────────────────────────────
// TIMING EN VIVO — monitor de carrera + mapa vivo + leaderboard.
// Los participantes ven el mapa poblado de carros y el leaderboard en tiempo real;
// el ADMIN además controla las banderas.
// ─────────────────────────────────────────────────────────────────────────────────

private val LT_COLORS = listOf(TzRed, TzAccent2, TzGreen, TzYellow, TzPurple, Color(0xFF4DD0E1), Color(0xFFFF8A3D))

/**
 * List order sets the chip order on screen.
 * Azul and negra have a color and a name below but are not in this list.
 */
private val GENERALES = listOf("verde", "amarilla", "roja", "cuadros", "blanca", "amarilla_roja")

/**
 * Maps a flag key to its banner or chip color; null or any unknown key falls back to the dim text
 * color.
 */
private fun flagColor(t: String?): Color = when (t) {
    "verde" -> TzGreen
    "amarilla" -> TzYellow
    "roja" -> TzRed
    "azul" -> TzAccent
    "negra" -> Color(0xFF111419)
    "cuadros" -> TzText
    "blanca" -> Color.White
    "amarilla_roja" -> Color(0xFFFF8A3D)
    else -> TzTextDim
}

/**
 * Display name for a flag key; null or unknown keys give an em dash, so the banner still renders
 * if an unexpected value arrives.
 */
private fun flagName(t: String?): String = when (t) {
    "verde" -> "VERDE"
    "amarilla" -> "AMARILLA"
    "roja" -> "ROJA"
    "azul" -> "AZUL"
    "negra" -> "NEGRA"
    "cuadros" -> "A CUADROS"
    "blanca" -> "BLANCA"
    "amarilla_roja" -> "AMARILLA+ROJO (resbaloso)"
    else -> "—"
}

/**
 * Screen entry point; the caller supplies the session, the autodromo whose map is drawn, the
 * top-bar label and whether the admin flag panel is shown.
 */
@Composable
fun LiveTimingScreen(
    sesionId: String, autodromoId: Long, label: String,
    isAdmin: Boolean, myName: String, onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // Keyed on sesionId, so a new session id builds a new client while recompositions reuse the
    // same one; the role string passed depends only on isAdmin.
    val live = remember(sesionId) { LiveClient(sesionId, myName, App.account.token, if (isAdmin) "piloto" else "espectador") }
    // Track points arrive as [lon, lat] pairs; the canvas reads index 0 as longitude and index 1
    // as latitude.
    val trazado = remember { mutableStateOf<List<List<Double>>>(emptyList()) }
    val gates = remember { mutableStateOf<List<LineaDto>>(emptyList()) }
    val pitsJson = remember { mutableStateOf<String?>(null) }
    // Connect and disconnect are paired on the same key as the remembered client, so leaving the
    // screen or switching session always closes the connection that was opened.
    DisposableEffect(sesionId) { live.connect(); onDispose { live.disconnect() } }
    // Fondo del mapa = trazado + líneas + pits del autódromo (vía detalle).
    LaunchedEffect(autodromoId) {
        // Any failure in the request or in reading the response is swallowed, leaving the map
        // state empty; the canvas then bounds and draws only pilot positions.
        runCatching {
            val a = App.api.autodromo(autodromoId).autodromo
            trazado.value = a.trazado
            // Prefers the config flagged esDefault == 1, else the first one; with no configs both
            // gates and pits stay empty.
            val cfg = a.configs.firstOrNull { it.esDefault == 1 } ?: a.configs.firstOrNull()
            gates.value = cfg?.lineas ?: emptyList()
            pitsJson.value = cfg?.poligonoPitsJson
        }
    }

    // Pilots are copied into a list each recomposition so the canvas and admin panel iterate a
    // stable snapshot.
    val pilots = live.pilots.values.toList()
    val rows = live.timing.value
    val raceLap = live.raceLap.value
    val tab = remember { mutableStateOf(0) } // 0=Clasificación (mapa), 1=Clima
    // Reloj propio de la sesión, desde que se abrió la pantalla.
    val openedAt = remember { System.currentTimeMillis() }
    // Holds the current time so that updating it forces the clock text to recompose.
    val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }
    // Ticks once a second for as long as the screen is composed; the loop is cancelled with the
    // composition at its delay call.
    LaunchedEffect(Unit) { while (true) { nowMs.value = System.currentTimeMillis(); delay(1000) } }
    // Whole seconds since the screen opened, measured from the local clock rather than from any
    // server session time.
    val sessSec = (nowMs.value - openedAt) / 1000
    // Minutes are unbounded and seconds are zero-padded: 125 s gives "2:05", 3725 s gives "62:05".
    val sessClock = "%d:%02d".format(sessSec / 60, sessSec % 60)

    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar(label, onBack) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot is red while the client reports connected and dim otherwise; the "EN
                // VIVO" label stays red either way.
                Box(Modifier.size(7.dp).clip(RoundedCornerShape(4.dp)).background(if (live.connected.value) TzRed else TzTextDim))
                Spacer(Modifier.width(5.dp)); Text("EN VIVO", color = TzRed, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
            }
        }

        // Monitor de carrera: vuelta + pilotos + reloj de sesión
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF0A0E18)).padding(horizontal = 14.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Any race lap above 0 shows "VUELTA n"; 0 or less shows the practice label.
            Text(if (raceLap > 0) "VUELTA $raceLap" else "PRÁCTICA", color = TzText, fontSize = 13.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.weight(1f))
            // The count comes from the timing rows, not from the pilot map, so a pilot with no
            // timing row yet is not counted.
            Text("${rows.size} pilotos · ⏱ $sessClock", color = TzTextDim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        // Bandera general en vivo.
        live.banderaGeneral.value?.let { gen ->
            Box(Modifier.fillMaxWidth().background(flagColor(gen)).padding(vertical = 11.dp), contentAlignment = Alignment.Center) {
                // White and checkered banners are light, so they get black text; every other flag
                // gets white text.
                Text("⚑ BANDERA ${flagName(gen)}", color = if (gen != "blanca" && gen != "cuadros") Color.White else Color.Black,
                    fontSize = 16.sp, fontWeight = FontWeight.Black)
            }
        }

        // Tabs: Clasificación (mapa+leaderboard) / Clima.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
        ) {
            // Tab 0 is the leaderboard and tab 1 the weather notice; the map above is shown on
            // both.
            TabChip("Clasificación", tab.value == 0) { tab.value = 0 }
            TabChip("Clima", tab.value == 1) { tab.value = 1 }
        }

        // Mapa grande arriba con TODOS los carros poblados en vivo.
        Box(
            Modifier.fillMaxWidth().height(200.dp).padding(horizontal = 12.dp)
                .clip(RoundedCornerShape(14.dp)).background(Color(0xFF05070D)).border(1.dp, TzLine, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The canvas is drawn first so the waiting message overlays it when there are no
            // pilots, even if the track outline is present.
            LiveTrackCanvas(trazado.value, gates.value, pitsJson.value, pilots)
            if (pilots.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Esperando pilotos en pista…", color = TzTextDim, fontSize = 13.sp)
            }
        }

        // The weather tab fetches nothing and only shows a fixed message in the space the
        // leaderboard would use.
        if (tab.value == 1) {
            // Clima: no disponible para este autódromo.
            Column(Modifier.weight(1f).fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🌤️ Clima", color = TzText, fontSize = 16.sp, fontWeight = FontWeight.Black)
                Text("no disponible para este autódromo", color = TzTextDim, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
        } else {
            // Leaderboard en vivo
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // Header widths (34, weight, 40, 46, 48 dp) match the row cells below so the
                // columns line up.
                Text("POS", Modifier.width(34.dp), color = TzTextDim, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
                Text("PILOTO", Modifier.weight(1f), color = TzTextDim, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
                Text("S1 S2 S3", Modifier.width(40.dp), color = TzTextDim, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
                Text("INT", Modifier.width(46.dp), color = TzTextDim, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
                Text("GAP", Modifier.width(48.dp), color = TzTextDim, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
            }
            // Both branches take weight(1f), so the admin flag panel stays pinned under the list
            // whether or not rows exist.
            if (rows.isEmpty()) Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("Esperando tiempos…", color = TzTextDim, fontSize = 13.sp)
            }
            else LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Rows are drawn in the order the client provides; the position number comes from
                // each row, not from the list index.
                itemsIndexed(rows) { i, r ->
                    val c = if (r.pos <= 3) TzGreen else TzTextDim // 1-3 verde, resto neutro
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(11.dp), color = TzCard, tonalElevation = 0.dp) {
                        Row(Modifier.padding(horizontal = 10.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Positions 1 to 3 use the green color chosen above, all others the
                            // dim color.
                            Text("${r.pos}", Modifier.width(34.dp), color = c, fontSize = 17.sp, fontWeight = FontWeight.Black)
                            Column(Modifier.weight(1f)) {
                                Text(r.nombre, maxLines = 1, overflow = TextOverflow.Ellipsis, color = TzText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                // Shows the lap count and appends the row's estado only when it is
                                // not "ok".
                                Text("${r.lapCount} clv${if (r.estado != "ok") " · " + r.estado else ""}", color = TzTextDim, fontSize = 9.sp)
                            }
                            Text("— — —", Modifier.width(40.dp), color = TzTextDim, fontSize = 9.sp)
                            Text(fmtLap(r.bestMs), Modifier.width(46.dp), color = TzText, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            Text(fmtGap(r.gap, r.pos), Modifier.width(48.dp), color = TzTextDim, fontSize = 9.sp, textAlign = TextAlign.Right)
                        }
                    }
                }
            }
        }

        // Admin: control de banderas.
        if (isAdmin) AdminBanderas(live, pilots)
    }
}

// ─── Helpers ──────────────────────────────────────────────────────────────

private fun sectorColor(c: String?): Color = when (c) {
    "purple" -> TzPurple
    "green" -> TzGreen
    else -> TzYellow
}

// Gap in milliseconds shown as seconds, e.g. "+1.23"; a dash when there is no gap.
private fun gapStr(ms: Long?): String = when {
    // A null gap shows an em dash.
    ms == null -> "\u2014"
    // Zero or negative gaps show "+0.00"; otherwise milliseconds become seconds with two decimals,
    // e.g. 1234 ms gives "+1.23", formatted in the device's default locale.
    ms <= 0L -> "+0.00"
    else -> String.format("+%.2f", ms / 1000.0)
}

/**
 * Selected chips get a red fill and border with white text; unselected ones get the panel fill,
 * line border and dim text.
 */
@Composable
private fun TabChip(label: String, on: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded chip is the touch target.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (on) TzRed else TzPanel)
            .border(1.dp, if (on) TzRed else TzLine, RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 7.dp)
    ) {
        Text(text = label,
            color = if (on) Color.White else TzTextDim,
            fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

// One timing row for a car: position, number chip, driver and lap data, sector markers, interval and gap.
@Composable private fun F1Row(i: Int, r: LiveRow) {
    // Leadership is taken from list index 0, not from r.pos, so the list must already be sorted by
    // position.
    val leader = i == 0
    // Colors cycle by index through the seven entries: index 8 gives 8 % 7 = 1, the second color.
    val col = LT_COLORS[i % LT_COLORS.size]
    // Pit state is compared against CarEstado.PITS and only adds the yellow "PIT" badge.
    val pit = r.estado == CarEstado.PITS
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
        .background(if (leader) TzGreen.copy(.08f) else TzBg2)
        .padding(horizontal = 8.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // POS + mov
        Row(Modifier.width(34.dp), verticalAlignment = Alignment.CenterVertically) {
            // The leader's number is green; all others are dim.
            Text("${r.pos}", color = if (leader) TzGreen else TzTextDim,
                fontSize = 14.sp, fontWeight = FontWeight.Black)
            // A positive mov shows a green up arrow and a negative one a red down arrow; zero
            // shows nothing.
            if (r.mov > 0) Text("▲", color = TzGreen, fontSize = 8.sp)
            else if (r.mov < 0) Text("▼", color = TzRed, fontSize = 8.sp)
        }
        // chip número
        Box(Modifier.size(22.dp).clip(RoundedCornerShape(5.dp)).background(col),
            contentAlignment = Alignment.Center) {
            // A null car number leaves the colored chip empty.
            Text((r.numero ?: "").toString(), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black)
        }
        // piloto + sub-statline
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(r.nombre, color = TzText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The bolt marks the row flagged as fastest.
                if (r.fastest) { Spacer(Modifier.width(5.dp)); Text("⚡", fontSize = 10.sp) }
                if (pit) {
                    Spacer(Modifier.width(5.dp))
                    Box(Modifier.clip(RoundedCornerShape(4.dp)).background(TzYellow)
                        .padding(horizontal = 4.dp)) { Text("PIT", color = Color.Black,
                        fontSize = 8.sp, fontWeight = FontWeight.Black) }
                }
            }
            // Sub-line such as "V12 · últ … · mej …" built from lap count, last lap and best lap.
            Text("V${r.lapCount} · últ ${fmtLap(r.lastMs)} · mej ${fmtLap(r.bestMs)}",
                color = TzTextDim, fontSize = 10.sp)
        }
        // S1 S2 S3
        Column(Modifier.width(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // With no sector data, three grey placeholders keep the column width. Otherwise at
                // most the first three sectors are drawn, so fewer than three gives fewer bars.
                if (r.sectors.isEmpty()) {
                    repeat(3) { Box(Modifier.size(width = 10.dp, height = 5.dp)
                        .clip(RoundedCornerShape(2.dp)).background(TzPanel2)) }
                } else r.sectors.take(3).forEach { s ->
                    Box(Modifier.size(width = 10.dp, height = 5.dp).clip(RoundedCornerShape(2.dp))
                        .background(sectorColor(s.color)))
                }
            }
        }
        // INTERVALO
        Text(if (leader) "—" else gapStr(r.intv), color = TzTextDim,
            fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(46.dp))
        // GAP total
        Text(if (leader) "LÍDER" else gapStr(r.gap), color = if (leader) TzGreen else TzText,
            fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(48.dp))
    }
}

/**
 * Admin panel: one scrolling row toggles general flags, and when pilots exist a second row picks a
 * target car for the individual azul and negra flags.
 */
@Composable
private fun AdminBanderas(live: LiveClient, pilots: List<LivePilot>) {
    // Carro destino (solo para banderas individuales).
    var target by remember { mutableStateOf<Int?>(null) }

    // Panel takes its natural height under the leaderboard, which fills the space left above it.
    Column(
        modifier = Modifier.fillMaxWidth().background(TzBg2).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // 1) Banderas generales.
        Text("BANDERAS (toca para activar/quitar)", color = TzTextDim, fontSize = 10.sp,
            fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
        // Horizontal scroll lets all six general chips fit on narrow screens.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Read once per recomposition so every chip compares against the same current flag.
            val banderaActual = live.banderaGeneral.value
            // Chips follow the GENERALES order; azul and negra only appear as per-car buttons
            // further down.
            GENERALES.forEach { t ->
                val on = banderaActual == t
                val bg = flagColor(t)
                // Keyed on the on-state, so the lambda is rebuilt whenever the active flag changes
                // and always sends the state the chip showed when tapped.
                val toggle = remember(live, t, on) { { live.sendBandera(t, null, on) } }
                Box(Modifier.clip(RoundedCornerShape(8.dp)).background(bg.copy(alpha = if (on) 1f else 0.22f))
                    .border(2.dp, bg, RoundedCornerShape(8.dp)).clickable { toggle() }
                    .padding(horizontal = 12.dp, vertical = 9.dp)) {
                    // Labels are the first four letters uppercased, so "amarilla" and
                    // "amarilla_roja" both read "AMAR" and differ only by color. Since && binds
                    // tighter than ||, text is black for an active white or checkered chip, white
                    // for any other active chip and flag-colored when inactive.
                    Text(t.take(4).uppercase(), color = if (on && t == "blanca" || (on && t == "cuadros")) Color.Black else if (on) Color.White else bg,
                        fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }

        // 2) Carros para banderas individuales.
        if (pilots.isNotEmpty()) {
            // Car chips scroll sideways like the flag row.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Align overrides the row's top alignment so the label centers against the taller
                // chips.
                Text("A carro:", color = TzTextDim, fontSize = 11.sp, modifier = Modifier.align(Alignment.CenterVertically))
                // Pilots without a car number are skipped, since individual flags are addressed by
                // number.
                pilots.forEach { p ->
                    val n = p.numero ?: return@forEach
                    // Only one car can be the target at a time.
                    val sel = target == n
                    // Tapping the selected car clears the target; tapping another car moves the
                    // target to it.
                    val onPick = remember(sel, n) { { target = if (sel) null else n } }
                    Box(Modifier.clip(RoundedCornerShape(7.dp)).background(if (sel) TzAccent else TzPanel)
                        .clickable { onPick() }
                        .padding(horizontal = 10.dp, vertical = 6.dp)) {
                        Text("#$n", color = if (sel) Color.White else TzTextDim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Copied to a local because a delegated var cannot be smart-cast to non-null.
            val t = target
            // The azul and negra buttons appear only while a car is selected.
            if (t != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // AZUL (deja pasar)
                    val azulOn = live.banderaIndividual[t]?.startsWith("azul") == true
                    // The current on-state is sent with the request, with null for the general
                    // flag and the car number as target.
                    val onAzul = remember(live, t, azulOn) { { live.sendBandera(null, "azul", azulOn, t) } }
                    Box(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(TzAccent.copy(alpha = if (azulOn) 1f else 0.2f))
                        .border(1.dp, TzAccent, RoundedCornerShape(8.dp)).clickable { onAzul() }
                        .padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                        // The azul button shows the car number and switches to white text on a
                        // solid fill while active.
                        Text("#$t AZUL · deja pasar", color = if (azulOn) Color.White else TzAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    // NEGRA (sal)
                    val negraOn = live.banderaIndividual[t]?.startsWith("negra") == true
                    // Same pattern as azul, keyed on whether the car's individual flag starts with
                    // "negra".
                    val onNegra = remember(live, t, negraOn) { { live.sendBandera(null, "negra", negraOn, t) } }
                    Box(Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF111419).copy(alpha = if (negraOn) 1f else 0.35f))
                        .border(1.dp, TzText, RoundedCornerShape(8.dp)).clickable { onNegra() }
                        .padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                        // Text stays white in both states because the negra fill is dark even at
                        // 35 % alpha.
                        Text("#$t NEGRA · sal", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

private fun readTarget(targetState: MutableState<Int?>): Int? = targetState.value
private fun writeTarget(targetState: MutableState<Int?>, value: Int?) { targetState.value = value }

// Banderas azul y negra: se envían al cliente en vivo con su motivo.
private fun sendAzulBandera(live: LiveClient, n: Int, azulOn: Boolean) =
    live.sendBandera(null, "azul", azulOn, n)
private fun sendNegraBandera(live: LiveClient, n: Int, negraOn: Boolean) =
    live.sendBandera(null, "negra", negraOn, n)

/**
 * Draws the track, pit polygon, timing gates and car markers on one canvas, scaled uniformly to
 * fit and centered.
 */
@Composable
private fun LiveTrackCanvas(
    trazado: List<List<Double>>,
    gates: List<LineaDto>,
    pitsJson: String?,
    pilots: List<LivePilot>
) {
    // Re-parsed only when the JSON string changes, not on every frame.
    val pits = remember(pitsJson) {
        // Any parse error or unexpected shape yields an empty polygon, so nothing is drawn for
        // pits.
        runCatching {
            // Null or blank JSON also means no pits; each point becomes a list of doubles read
            // from the numbers' text, in [lon, lat] order.
            if (pitsJson.isNullOrBlank()) emptyList()
            else (Json.parseToJsonElement(pitsJson) as JsonArray).map { p -> (p as JsonArray).map { it.toString().toDouble() } }
        }.getOrDefault(emptyList())
    }
    // The 14 dp padding keeps labels and the 18 px car halos inside the rounded frame.
    Canvas(Modifier.fillMaxSize().padding(14.dp)) {
        // Bounds come from track points plus car positions; gates and pits do not widen them, so
        // they are placed relative to that extent.
        val lats = ArrayList<Double>(); val lons = ArrayList<Double>()
        trazado.forEach { lons.add(it[0]); lats.add(it[1]) }
        // Only pilots with both coordinates count, so a car off the outline still lands inside the
        // view.
        pilots.forEach { p -> val la = p.lat; val lo = p.lon; if (la != null && lo != null) { lats.add(la); lons.add(lo) } }
        // With fewer than two points there is no usable extent and nothing at all is drawn, gates
        // and pits included.
        if (lats.size < 2) return@Canvas
        val minLa = lats.min(); val maxLa = lats.max(); val minLo = lons.min(); val maxLo = lons.max()
        // Longitude degrees shrink by the cosine of the mid latitude; at 60° that is 0.5, so a
        // degree of longitude spans half the width of a degree of latitude.
        val cosL = cos(Math.toRadians((minLa + maxLa) / 2.0))
        // The 1e-9 floor avoids dividing by zero when every point shares one longitude.
        val rx = ((maxLo - minLo) * cosL).coerceAtLeast(1e-9)
        // Same floor for a zero latitude span.
        val ry = (maxLa - minLa).coerceAtLeast(1e-9)
        // The smaller fit wins so both axes scale equally: on a 300×150 px canvas with rx 0.006
        // and ry 0.002, 300/0.006 = 50000 and 150/0.002 = 75000, so the scale is 50000.
        val sc = min(size.width / rx, size.height / ry)
        // The leftover space is split evenly: in that example the drawing is 300×100 px, so offX
        // is 0 and offY is 25.
        val offX = (size.width - rx * sc) / 2.0; val offY = (size.height - ry * sc) / 2.0
        // Proyecta lat/lon al lienzo (eje Y invertido, escala uniforme centrada).
        fun cpos(la: Double, lo: Double) = Offset(((lo - minLo) * cosL * sc + offX).toFloat(), (size.height - ((la - minLa) * sc + offY)).toFloat())

        // A path needs at least two points; one track point alone draws no outline.
        if (trazado.size > 1) {
            val path = Path()
            trazado.forEachIndexed { i, c -> val o = cpos(c[1], c[0]); if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y) }
            // The wide dark stroke goes first so the thin blue center line sits on top of it.
            drawPath(path, color = Color(0xFF1C2D54), style = Stroke(width = 18f, cap = StrokeCap.Round))
            drawPath(path, color = Color(0xFF2D7BFF).copy(alpha = 0.7f), style = Stroke(width = 3f, cap = StrokeCap.Round))
        }
        // Pits (polígono amarillo con etiqueta).
        if (pits.size >= 3) {
            // Pit points are [lon, lat] like the track, hence c[1] as latitude.
            val pp = Path()
            pits.forEachIndexed { i, c -> val o = cpos(c[1], c[0]); if (i == 0) pp.moveTo(o.x, o.y) else pp.lineTo(o.x, o.y) }
            // Closing the path lets the fill cover the polygon and joins the outline back to its
            // first vertex.
            pp.close()
            // Translucent fill first, then a solid outline on top.
            drawPath(pp, color = TzYellow.copy(alpha = 0.18f))
            drawPath(pp, color = TzYellow, style = Stroke(width = 2f))
            // The label sits at the average of the vertices, which for uneven polygons is not the
            // true centroid.
            val cLa = pits.map { it[1] }.average(); val cLo = pits.map { it[0] }.average()
            drawLabel(this, "PITS", cpos(cLa, cLo), TzYellow)
        }
        // Líneas de tiempo (sectores en color de acento + meta negra/blanca) con etiqueta.
        gates.forEach { g ->
            val a = cpos(g.aLat, g.aLon); val b = cpos(g.bLat, g.bLon)
            // The label anchor is the gate midpoint raised 8 px so the text sits above the line.
            val mid = Offset((a.x + b.x) / 2f, (a.y + b.y) / 2f - 8f)
            // Only gates typed "meta" get the finish styling; every other type is drawn as a
            // sector.
            if (g.tipo == "meta") {
                // White at 7 px over black at 11 px leaves a white line with black edges.
                drawLine(Color.Black, a, b, 11f); drawLine(Color.White, a, b, 7f)
                drawLabel(this, "META", mid, Color.White)
            } else {
                drawLine(TzAccent2, a, b, 5f)
                // Sector labels join "S" and the gate's orden, e.g. orden 2 gives "S2".
                drawLabel(this, "S" + g.orden, mid, TzAccent2)
            }
        }
        // Colors follow the index in the pilot list, which also counts pilots without coordinates,
        // so skipping one does not shift the others' colors.
        pilots.forEachIndexed { i, p ->
            val la = p.lat; val lo = p.lon
            // Pilots without a position are skipped here, though they still used an index above.
            if (la == null || lo == null) return@forEachIndexed
            val col = LT_COLORS[i % LT_COLORS.size]
            val o = cpos(la, lo)
            // Draws a faint 18 px halo, then a 9 px dot, then a white 2 px ring on top.
            drawCircle(color = col.copy(alpha = 0.30f), radius = 18f, center = o)
            drawCircle(color = col, radius = 9f, center = o)
            drawCircle(color = Color.White, radius = 9f, center = o, style = Stroke(width = 2f))
        }
    }
}

/**
 * Compose's draw scope is used through the platform canvas here, with an Android Paint built for
 * each label.
 */
private fun drawLabel(scope: DrawScope, t: String, at: Offset, col: Color) {
    val p = Paint().apply {
        // Text size is in raw pixels, so labels are 20 px regardless of screen density.
        color = col.toArgb(); textSize = 20f; isAntiAlias = true
        typeface = Typeface.DEFAULT_BOLD
        // The black shadow keeps labels readable over the track stroke and car dots.
        setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
        // Centered alignment makes at.x the horizontal middle of the text, while at.y is its
        // baseline.
        textAlign = Paint.Align.CENTER
    }
    scope.drawContext.canvas.nativeCanvas.drawText(t, at.x, at.y, p)
}
