@file:JvmName("RaceScreenParts")

package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.data.api.AutodromoDetail
import com.pelvivio.trackzero.data.loadAutodromoDetail
import com.pelvivio.trackzero.data.api.ConfigDto
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzBg2
import com.pelvivio.trackzero.ui.theme.TzPanel
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim

/** Carrera en un autódromo (con sala en vivo si se entra desde un evento). */
@Composable
fun RaceScreen(autodromoId: Long, liveRoom: String?, fromServer: Boolean, onBack: () -> Unit) {
    val ctx = LocalContext.current
    var detail by remember(autodromoId) { mutableStateOf<AutodromoDetail?>(null) }
    LaunchedEffect(autodromoId) { detail = loadAutodromoDetail(ctx, autodromoId) }
    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar(detail?.nombre ?: "Carrera", onBack)
        Text(detail?.let { "${it.configs.size} config(s) · ${it.trazado.size} puntos de trazado" } ?: "Cargando pista…",
            color = TzTextDim, fontSize = 12.sp, modifier = Modifier.padding(12.dp))
        liveRoom?.let { Text("Sala en vivo: sesión $it", color = TzText, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp)) }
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
        Text("${leftSector.size + right.size} puntos · pits ${if (pit.isEmpty()) "—" else "${pit.size} pts"}", color = TzTextDim, fontSize = 11.sp)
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
