/*
 * Race screens for one track. RaceScreen loads the track detail, picks a config and builds its
 * timing, then hands off to RaceRunning. RaceRunning owns a RaceController, an optional LiveClient
 * for an event's live room, and the lap list; choosing a lap that has telemetry swaps the view to
 * RaceTelemetry until its back action clears the choice. The shared teleLap state lives in
 * RaceScreen, so its top bar can hide while telemetry is shown. The file also holds a timer bar, a
 * track summary and a config row, plus an object whose functions redraw those three by calling
 * restart with an explicit Composer.
 */
@file:JvmName("RaceScreenParts")

package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.AutodromoDetail
import com.pelvivio.trackzero.data.loadAutodromoDetail
import com.pelvivio.trackzero.diag.TzLog
import com.pelvivio.trackzero.live.LiveClient
import com.pelvivio.trackzero.telemetry.LapTelemetry
import com.pelvivio.trackzero.telemetry.TelemetryAnalysis
import com.pelvivio.trackzero.timing.GateType
import com.pelvivio.trackzero.timing.TimingConfig
import com.pelvivio.trackzero.timing.TimingConfigBuilder
import com.pelvivio.trackzero.data.api.ConfigDto
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzBg2
import com.pelvivio.trackzero.ui.theme.TzGreen
import com.pelvivio.trackzero.ui.theme.TzPanel
import com.pelvivio.trackzero.ui.theme.TzRed
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim

/** Carrera en un autódromo (con sala en vivo si se entra desde un evento). */
@Composable
fun RaceScreen(autodromoId: Long, liveRoom: String?, fromServer: Boolean, myName: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed by autodromoId, so switching tracks drops the old detail and shows loading again.
    var detail by remember(autodromoId) { mutableStateOf<AutodromoDetail?>(null) }
    var loaded by remember(autodromoId) { mutableStateOf(false) }
    LaunchedEffect(autodromoId) { detail = loadAutodromoDetail(ctx, autodromoId); loaded = true }
    val d = detail
    // Prefers the config flagged esDefault == 1, otherwise the first one; a track without configs
    // gives null.
    val cfg = d?.configs?.let { c -> c.firstOrNull { it.esDefault == 1 } ?: c.firstOrNull() }
    val timing = cfg?.let { TimingConfigBuilder.fromConfig(it) }
    val teleLap = remember { mutableStateOf<DoneLap?>(null) }   // vuelta cuya telemetría se ve
    Column(Modifier.fillMaxSize().background(TzBg)) {
        if (teleLap.value == null) TzTopBar(d?.nombre ?: "Carrera", onBack)
        // The room line, like the top bar, is hidden while a lap's telemetry is open.
        if (teleLap.value == null) liveRoom?.let { Text("Sala en vivo: sesión $it", color = TzText, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp)) }
        // loaded separates "still fetching" from "fetched but without a usable config or timing";
        // in both cases drawing stops here.
        if (d == null || cfg == null || timing == null) {
            Text(if (!loaded) "Cargando pista…" else "Esta pista no tiene línea de meta.", color = TzTextDim, modifier = Modifier.padding(12.dp))
            return@Column
        }
        RaceRunning(d, cfg, timing, liveRoom, myName, teleLap, onBack)
    }
}

@Composable
private fun RaceRunning(d: AutodromoDetail, cfg: ConfigDto, timing: TimingConfig, liveRoom: String?, myName: String,
                        teleLap: MutableState<DoneLap?>, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recreated only when the track or config id changes. It is started with this screen's scope,
    // and its teardown is whatever RaceScreenDisposeController returns.
    val rc = remember(d.id, cfg.id) { RaceController(ctx, d.id, cfg.id, timing, d.trazado, cfg.poligonoPitsJson) }
    DisposableEffect(Unit) { TzLog.beginRace(d.nombre); RaceScreenDisposeTzLog() }
    DisposableEffect(rc) { rc.start(scope); RaceScreenDisposeController(rc) }
    // Only an entry with a live room gets a client, joined as "piloto" with the account token and
    // remembered per room.
    val live = liveRoom?.let { remember(it) { LiveClient(it, myName, App.account.token, "piloto") } }
    if (live != null) {
        DisposableEffect(live) { live.connect(); RaceScreenDisposeLive(live) }
        // Publica lo que el tablero necesita: posición, velocidad, estado del carro y cada vuelta.
        LaunchedEffect(live, rc.carLat, rc.carLon) {
            // This effect re-runs whenever the car's latitude or longitude changes; speed and
            // state travel with each position but do not trigger a send on their own.
            val la = rc.carLat; val lo = rc.carLon
            if (la != null && lo != null) live.sendPos(la, lo, rc.speedKmh, rc.carEstado)
        }
        // Cada vuelta terminada una vez, aunque entre dos recomposiciones terminen varias.
        val enviadas = remember(live) { intArrayOf(0) }
        // A one-element array holds the count already sent without causing recomposition. With 2
        // sent and 4 finished laps, laps 3 and 4 go out and the count becomes 4.
        LaunchedEffect(live, rc.doneLaps.size) {
            // The server receives validity as the inverse of invalida.
            rc.doneLaps.drop(enviadas[0]).forEach { live.sendVuelta(it.ms, it.sectores, !it.invalida) }
            enviadas[0] = rc.doneLaps.size
        }
    }
    // N sector gates split the lap into N + 1 sectors; for example, two gates give three.
    val sectores = timing.gates.count { it.type == GateType.SECTOR } + 1
    // Telemetría guardada: la de la última vuelta y la de la mejor.
    fun teleOf(l: DoneLap) = if (l.best) rc.bestLapTele else if (l.numero == rc.doneLaps.lastOrNull()?.numero) rc.lastLapTele else null
    // Only the best lap and the latest lap keep telemetry, and a lap that is both gets the best
    // lap's data because that test comes first. The telemetry view replaces this screen through an
    // early return; if the chosen lap has no telemetry, the normal view is drawn instead.
    teleLap.value?.let { l -> teleOf(l)?.let { RaceTelemetry(it, rc, d.id, cfg.id, d.nombre, cfg.nombre, myName) { teleLap.value = null }; return } }
    Column(Modifier.fillMaxSize()) {
        // A null elapsed time shows 0, and a negative one is clamped to 0.
        RaceTimerBar((rc.elapsedMs(System.currentTimeMillis()) ?: 0L).coerceAtLeast(0), onBack,
            "Sector ${rc.sectorIdx + 1}/$sectores", "GPS ±${rc.gpsAccuracy?.toInt() ?: "—"} m")
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp)) {
            // Banderas de la sala: la general y la de mi carro.
            live?.banderaGeneral?.value?.let { Text("⚑ BANDERA ${it.uppercase()}", color = TzRed, fontSize = 16.sp, fontWeight = FontWeight.Black) }
            // My car number comes from the pilot whose nombre equals myName, and the individual
            // flag is looked up under that number.
            live?.pilots?.values?.firstOrNull { it.nombre == myName }?.numero?.let { n -> live.banderaIndividual[n]?.let {
                Text("⚑ ${it.uppercase()} para tu carro #$n", color = TzRed, fontSize = 16.sp, fontWeight = FontWeight.Black) } }
            Text("Vueltas ${rc.lapCount} · última ${fmtLap(rc.lastLapMs)} · mejor ${fmtLap(rc.bestLapMs)}", color = TzText, fontWeight = FontWeight.Bold)
            // A negative delta (ahead) shows a minus sign in green; zero also shows green, but
            // with a plus sign.
            rc.liveDeltaMs?.let { Text("Delta ${if (it >= 0) "+" else "−"}${fmtLap(kotlin.math.abs(it))}", color = if (it <= 0) TzGreen else TzRed) }
            if (rc.sectorSplits.isNotEmpty()) Text("Parciales: " + rc.sectorSplits.joinToString(" · ") { fmtLap(it) }, color = TzTextDim, fontSize = 12.sp)
            Text("${"%.0f".format(rc.speedKmh)} km/h · ${rc.carEstado}${if (rc.offTrack) " · FUERA DE PISTA" else ""}", color = if (rc.offTrack) TzRed else TzTextDim, fontSize = 12.sp)
            rc.saveMsg?.let { Text(it, color = TzGreen, fontSize = 12.sp) }
            // Newest lap first; a row can be tapped only when teleOf finds telemetry for it.
            rc.doneLaps.reversed().forEach { l ->
                Text("V${l.numero}  ${fmtLap(l.ms)}" + (if (l.best) " ★" else "") + (if (l.tienePits) " · pits ${fmtLap(l.tiempoPitsMs)}" else "") +
                    (if (l.invalida) " · INVÁLIDA: ${l.motivo ?: ""}" else "") + "  [" + l.sectores.joinToString(" · ") { fmtLap(it) } + "]" +
                    (if (teleOf(l) != null) " ▸ telemetría" else ""),
                    color = if (l.invalida) TzRed else TzText, fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp).clickable(enabled = teleOf(l) != null) { teleLap.value = l })
            }
        }
    }
}

/** Telemetría de una vuelta contra la mejor, con su PDF. */
@Composable
private fun RaceTelemetry(tele: LapTelemetry, rc: RaceController, autodromoId: Long, configId: Long, autodromo: String, config: String,
                          myName: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The tab index selects one of the four items below, with 0 being Resumen.
    var tab by remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val pdfMsg = remember { mutableStateOf<String?>(null) }
    // Compared by identity, so viewing the best lap itself gives no reference lap.
    val ref = rc.bestLapTele?.takeIf { it !== tele }
    // The ideal lap is built only from the sector splits of valid laps.
    val ideal = TelemetryAnalysis.theoreticalIdealMs(rc.doneLaps.filter { !it.invalida }.map { it.sectores })
    // Récord de la pista, el mismo que lee la antesala.
    val recordMs by produceState<Long?>(null, autodromoId, configId) { value = recordPistaMs(autodromoId, configId) }
    val items = listOf("resumen" to "Resumen", "curvas" to "Curvas", "rectas" to "Rectas", "vueltas" to "Vueltas")
    Column(Modifier.fillMaxSize().background(TzBg)) {
        Box(Modifier.weight(1f)) {
            // recordMs is null until its asynchronous load finishes and is reloaded when the track
            // or config id changes.
            TelemetryScreenContent(tele, ref, myName, "—", autodromo, config, rc.doneLaps, recordMs, ideal, onBack, items, tab, { tab = it }, busy.value)
        }
        Row(Modifier.fillMaxWidth().background(TzBg2).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(pdfMsg.value ?: "", Modifier.weight(1f), color = TzTextDim, fontSize = 12.sp)
            TzPrimaryButton("PDF", !busy.value) {
                busy.value = true
                // busy is set before the export, so the PDF button and the content's busy flag
                // switch at once. pdfMsg and busy are passed to exportTelemetryPdf together with
                // the laps and both telemetries.
                exportTelemetryPdf(myName, "—", autodromo, config, recordMs, ideal, rc.doneLaps, ctx, tele, ref, pdfMsg, busy)
            }
        }
    }
}

/** Cronómetro de la vuelta en curso con sector, estado del GPS y botón de parar. */
@Composable
fun RaceTimerBar(timeMillis: Long, onStop: () -> Unit, leftSector: String, fix: String, enabled: Boolean = true) {
    Row(Modifier.fillMaxWidth().background(TzBg2).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(fmtLap(timeMillis), color = TzText, fontSize = 34.sp, fontWeight = FontWeight.Black)
            Text("$leftSector · $fix", color = TzTextDim, fontSize = 12.sp)
        }
        TzPrimaryButton("■ Parar", enabled, onClick = onStop)
    }
}

/** Resumen del trazado: sectores a cada lado de la meta, pits y tiempos de referencia. */
@Composable
fun RaceTrackSummary(leftSector: List<*>, right: List<*>, name: String, totalStops: Double?, sectorBadge: Double?, pit: List<*>, modifier: Modifier = Modifier) {
    Column(modifier.background(TzPanel).padding(10.dp)) {
        Text(name, color = TzText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The point count is the sum of both lists, and the pits part shows the size of the pit
        // list.
        Text("${leftSector.size + right.size} puntos · pits ${if (pit.isEmpty()) "—" else "${pit.size} pts"}", color = TzTextDim, fontSize = 11.sp)
        // Stops are printed with no decimals and the sector value with one; a null value shows
        // "—".
        Text("Paradas ${totalStops?.let { "%.0f".format(it) } ?: "—"} · sector ${sectorBadge?.let { "%.1f".format(it) } ?: "—"}", color = TzTextDim, fontSize = 11.sp)
    }
}

/** Fila que muestra la config elegida del autódromo; al tocarla se cambia. */
@Composable
fun RaceConfigRow(detail: AutodromoDetail, dto: ConfigDto, onPick: () -> Unit, label: String, value: String) {
    Row(Modifier.fillMaxWidth().clickable { onPick() }.padding(10.dp)) {
        Text("$label · ${detail.nombre} / ${dto.nombre}", Modifier.weight(1f), color = TzTextDim, fontSize = 12.sp)
        Text(value, color = TzText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** Destinos de las lambdas de recomposición de la carrera (RaceScreenLambda13/15/22). */
object RaceScreenKt {
    /**
     * Each function forwards its arguments to the matching composable through restart, passing on
     * only composer and flags.
     */
    fun raceScreenLambda13(timeMillis: Long, onStop: () -> Unit, leftSector: String, fix: String, enabled: Boolean, changed: Int, defaults: Int, composer: Composer?, flags: Int): Any? =
        restart(composer, flags) { RaceTimerBar(timeMillis, onStop, leftSector, fix, enabled) }

    fun raceScreenLambda15(leftSector: List<*>, right: List<*>, name: String, totalStops: Double?, sectorBadge: Double?, pit: List<*>, modifier: Modifier, changed: Int, changed1: Int, composer: Composer?, flags: Int): Any? =
        restart(composer, flags) { RaceTrackSummary(leftSector, right, name, totalStops, sectorBadge, pit, modifier) }

    fun raceScreenLambda22(detail: AutodromoDetail, dto: ConfigDto, onPick: () -> Unit, label: String, value: String, changed: Int, dirty: Int, composer: Composer?, flags: Int): Any? =
        restart(composer, flags) { RaceConfigRow(detail, dto, onPick, label, value) }
}

/** Vuelve a componer [content] con el Composer dado (un lambda @Composable es un (Composer, Int) -> Unit). */
@Suppress("UNCHECKED_CAST")
internal fun restart(composer: Composer?, flags: Int, content: @Composable () -> Unit) {
    (content as (Composer?, Int) -> Unit)(composer, flags)
}
