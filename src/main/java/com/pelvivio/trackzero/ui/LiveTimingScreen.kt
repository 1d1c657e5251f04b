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

// ─────────────────────────────────────────────────────────────────────────────────
// TIMING EN VIVO — monitor de carrera + mapa vivo + leaderboard.
// Los participantes ven el mapa poblado de carros y el leaderboard en tiempo real;
// el ADMIN además controla las banderas.
// ─────────────────────────────────────────────────────────────────────────────────

private val LT_COLORS = listOf(TzRed, TzAccent2, TzGreen, TzYellow, TzPurple, Color(0xFF4DD0E1), Color(0xFFFF8A3D))

/**
 * Azul and negra have a color and a name below but are not in this list.
 */
private val GENERALES = listOf("verde", "amarilla", "roja", "cuadros", "blanca", "amarilla_roja")

/**
 * Null or unknown flag codes fall back to the dim color; flagName shows "—" for them.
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

@Composable
fun LiveTimingScreen(
    sesionId: String, autodromoId: Long, label: String,
    isAdmin: Boolean, myName: String, onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // remember is keyed on sesionId, so recompositions reuse one client and a new sesionId builds
    // a fresh one; the role sent depends only on isAdmin.
    val live = remember(sesionId) { LiveClient(sesionId, myName, App.account.token, if (isAdmin) "piloto" else "espectador") }
    val trazado = remember { mutableStateOf<List<List<Double>>>(emptyList()) }
    val gates = remember { mutableStateOf<List<LineaDto>>(emptyList()) }
    val pitsJson = remember { mutableStateOf<String?>(null) }
    // Tied to the same key as the client: when sesionId changes, the old client is disconnected
    // before the new one connects, and leaving the screen always disconnects.
    DisposableEffect(sesionId) { live.connect(); onDispose { live.disconnect() } }
    // Fondo del mapa = trazado + líneas + pits del autódromo (vía detalle).
    LaunchedEffect(autodromoId) {
        // Any failure of the detail request is swallowed; the map then keeps its empty trazado and
        // gates and null pits, while live data still shows.
        runCatching {
            val a = App.api.autodromo(autodromoId).autodromo
            trazado.value = a.trazado
            // Prefer the config marked esDefault == 1, else the first one; with no configs at all,
            // gates stay empty and pits stay null.
            val cfg = a.configs.firstOrNull { it.esDefault == 1 } ?: a.configs.firstOrNull()
            gates.value = cfg?.lineas ?: emptyList()
            pitsJson.value = cfg?.poligonoPitsJson
        }
    }

    // Rebuilt on every recomposition from the map values, so pilot order follows the map's
    // iteration order.
    val pilots = live.pilots.values.toList()
    val rows = live.timing.value
    val raceLap = live.raceLap.value
    val tab = remember { mutableStateOf(0) } // 0=Clasificación (mapa), 1=Clima
    // Reloj propio de la sesión, desde que se abrió la pantalla.
    val openedAt = remember { System.currentTimeMillis() }
    val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }
    // Ticks once per second so the session clock recomposes; the loop is cancelled when the screen
    // leaves composition.
    LaunchedEffect(Unit) { while (true) { nowMs.value = System.currentTimeMillis(); delay(1000) } }
    // The clock counts from when this screen opened, not from race start. For example, 125000 ms
    // elapsed gives 125 s, shown as "2:05".
    val sessSec = (nowMs.value - openedAt) / 1000
    val sessClock = "%d:%02d".format(sessSec / 60, sessSec % 60)

    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar(label, onBack) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot is red only while connected; the "EN VIVO" label stays red either way.
                Box(Modifier.size(7.dp).clip(RoundedCornerShape(4.dp)).background(if (live.connected.value) TzRed else TzTextDim))
                Spacer(Modifier.width(5.dp)); Text("EN VIVO", color = TzRed, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
            }
        }

        // Monitor de carrera: vuelta + pilotos + reloj de sesión
        Row(
            Modifier.fillMaxWidth().background(Color(0xFF0A0E18)).padding(horizontal = 14.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A raceLap of 0 or below is shown as practice.
            Text(if (raceLap > 0) "VUELTA $raceLap" else "PRÁCTICA", color = TzText, fontSize = 13.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.weight(1f))
            // This counts timing rows, which can differ from the number of cars drawn on the map.
            Text("${rows.size} pilotos · ⏱ $sessClock", color = TzTextDim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        // Bandera general en vivo.
        live.banderaGeneral.value?.let { gen ->
            Box(Modifier.fillMaxWidth().background(flagColor(gen)).padding(vertical = 11.dp), contentAlignment = Alignment.Center) {
                // Blanca and cuadros get black text; every other flag gets white text.
                Text("⚑ BANDERA ${flagName(gen)}", color = if (gen != "blanca" && gen != "cuadros") Color.White else Color.Black,
                    fontSize = 16.sp, fontWeight = FontWeight.Black)
            }
        }

        // Tabs: Clasificación (mapa+leaderboard) / Clima.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
        ) {
            TabChip("Clasificación", tab.value == 0) { tab.value = 0 }
            TabChip("Clima", tab.value == 1) { tab.value = 1 }
        }

        // Mapa grande arriba con TODOS los carros poblados en vivo.
        Box(
            Modifier.fillMaxWidth().height(200.dp).padding(horizontal = 12.dp)
                .clip(RoundedCornerShape(14.dp)).background(Color(0xFF05070D)).border(1.dp, TzLine, RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            LiveTrackCanvas(trazado.value, gates.value, pitsJson.value, pilots)
            // This overlays the canvas, so the track outline still shows behind the message.
            if (pilots.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Esperando pilotos en pista…", color = TzTextDim, fontSize = 13.sp)
            }
        }

        // The map stays visible on both tabs; only the area below it switches.
        if (tab.value == 1) {
            // Clima: no disponible para este autódromo.
            Column(Modifier.weight(1f).fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🌤️ Clima", color = TzText, fontSize = 16.sp, fontWeight = FontWeight.Black)
                Text("no disponible para este autódromo", color = TzTextDim, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
        } else {
            // Leaderboard en vivo
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("POS", Modifier.width(34.dp), color = TzTextDim, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
                Text("PILOTO", Modifier.weight(1f), color = TzTextDim, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
                Text("S1 S2 S3", Modifier.width(40.dp), color = TzTextDim, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
                Text("INT", Modifier.width(46.dp), color = TzTextDim, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
                Text("GAP", Modifier.width(48.dp), color = TzTextDim, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
            }
            // With no timing rows, the placeholder takes the remaining height in place of the
            // list.
            if (rows.isEmpty()) Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("Esperando tiempos…", color = TzTextDim, fontSize = 13.sp)
            }
            else LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                itemsIndexed(rows) { i, r ->
                    val c = if (r.pos <= 3) TzGreen else TzTextDim // 1-3 verde, resto neutro
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(11.dp), color = TzCard, tonalElevation = 0.dp) {
                        Row(Modifier.padding(horizontal = 10.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("${r.pos}", Modifier.width(34.dp), color = c, fontSize = 17.sp, fontWeight = FontWeight.Black)
                            Column(Modifier.weight(1f)) {
                                Text(r.name, maxLines = 1, overflow = TextOverflow.Ellipsis, color = TzText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                // The status is appended only when it is not "ok".
                                Text("${r.laps} clv${if (r.status != "ok") " · " + r.status else ""}", color = TzTextDim, fontSize = 9.sp)
                            }
                            Text("— — —", Modifier.width(40.dp), color = TzTextDim, fontSize = 9.sp)
                            Text(fmtLap(r.bestLapMs), Modifier.width(46.dp), color = TzText, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            // The position is passed along with the gap so fmtGap can treat rows
                            // by position.
                            Text(fmtGap(r.gapMs, r.pos), Modifier.width(48.dp), color = TzTextDim, fontSize = 9.sp, textAlign = TextAlign.Right)
                        }
                    }
                }
            }
        }

        // Admin: control de banderas.
        if (isAdmin) AdminBanderas(live, pilots)
    }
}
