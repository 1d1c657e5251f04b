/*
 * Shows a pre-session summary of one circuit and gathers its figures from several sources before
 * the driver enters the track. The main composable holds all screen state in remembered variables,
 * and a single effect fills them in. The effect first loads the circuit detail, then the lap times
 * for the chosen config, then the live-session count, then the weather. Every remote step is
 * wrapped so that a failure leaves its value null or zero. The layout reads these values: a
 * spinner shows until the detail load finishes, a not-found message shows if the detail is null,
 * and otherwise a scrollable summary appears above a fixed action bar.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.loadAutodromoDetail
import com.pelvivio.trackzero.data.api.AutodromoDetail
import com.pelvivio.trackzero.ui.theme.TzAccent2
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzBg2
import com.pelvivio.trackzero.ui.theme.TzGreen
import com.pelvivio.trackzero.ui.theme.TzLine
import com.pelvivio.trackzero.ui.theme.TzPanel
import com.pelvivio.trackzero.ui.theme.TzPurple
import com.pelvivio.trackzero.ui.theme.TzRed
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim
import com.pelvivio.trackzero.ui.theme.TzYellow
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Antesala: resumen del circuito y los preparativos previos a salir a pista. */
@Composable
fun AntesalaScreen(autodromoId: Long, onStart: () -> Unit, onBack: () -> Unit, fromServer: Boolean = false) {
    val ctx = LocalContext.current
    // Each variable starts empty and only the effect below writes to it, so each tile shows its
    // fallback text until its own fetch succeeds.
    var detail by remember { mutableStateOf<AutodromoDetail?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var recordMs by remember { mutableStateOf<Long?>(null) }
    var bestMs by remember { mutableStateOf<Long?>(null) }
    var idealMs by remember { mutableStateOf<Long?>(null) }
    var clima by remember { mutableStateOf<String?>(null) }
    var enVivo by remember { mutableStateOf(0) }
    // Keyed on both parameters, so a change to either cancels the running effect and starts it
    // again. The calls run one after another, so a slow endpoint delays everything after it.
    LaunchedEffect(autodromoId, fromServer) {
        detail = loadAutodromoDetail(ctx, autodromoId)
        // This is set right after the detail load and before the stats calls, so the summary
        // renders early with "—" tiles that fill in as each call returns.
        loaded = true
        // Prefers the config marked esDefault == 1 and otherwise takes the first one. If there are
        // no configs, all three lap lookups are skipped.
        val cfg = detail?.configs?.firstOrNull { it.esDefault == 1 } ?: detail?.configs?.firstOrNull()
        if (cfg != null) {
            recordPistaMs(autodromoId, cfg.id)?.let { recordMs = it }
            runCatching { App.api.myLaps(cfg.id).best?.tiempoMs }.getOrNull()?.let { bestMs = it }
            // A zero or negative ideal time is discarded, so the tile keeps showing fmtLap(null).
            runCatching { App.api.idealLap(cfg.id).idealMs }.getOrNull()?.takeIf { it > 0 }?.let { idealMs = it }
        }
        // The two fallbacks differ, so when detail is null a session with no autodromo does not
        // match. Only sessions whose estado is "en_vivo" are counted.
        runCatching { App.api.sesionesActivas().sesiones.count { (it.autodromo ?: "") == (detail?.nombre ?: "_") && it.estado == "en_vivo" } }
            .getOrNull()?.let { enVivo = it }
        val lat = detail?.lat; val lon = detail?.lon
        // Weather is requested only when both coordinates exist. A null result leaves the tile at
        // "—".
        if (lat != null && lon != null) clima = fetchWeather(lat, lon)
    }
    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar("Antesala", onBack)
        if (!loaded) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = TzRed) }
        } else {
            // Copying the delegated state into a local val lets the compiler smart-cast it to
            // non-null below.
            val det = detail
            if (det == null) {
                Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
                    Text("No encontré ese autódromo.", color = TzTextDim); Spacer(Modifier.height(14.dp))
                    TzPrimaryButton("Volver", onClick = onBack)
                }
            } else {
                // weight(1f) gives the scroll area the remaining height, which keeps the button
                // row pinned to the bottom.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Hero
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                            .background(Brush.linearGradient(listOf(TzPanel, TzBg2)))
                            .border(1.dp, TzLine, RoundedCornerShape(16.dp)).padding(18.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Column {
                            Text("LISTO PARA RODAR", color = TzRed, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
                            Text(det.nombre, color = TzText, fontSize = 24.sp, fontWeight = FontWeight.Black)
                            // Underscores in the zone id are shown as spaces. For example,
                            // "America/Mexico_City" becomes "America/Mexico City".
                            det.timezone?.let { Text(it.replace("_", " "), color = TzTextDim, fontSize = 13.sp) }
                        }
                    }
                    // Tiles
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        InfoTile("Tu mejor", fmtLap(bestMs), TzGreen, Modifier.weight(1f))
                        InfoTile("Récord pista", fmtLap(recordMs), TzText, Modifier.weight(1f))
                        InfoTile("Tu ideal", fmtLap(idealMs), TzPurple, Modifier.weight(1f))
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        InfoTile("Clima", clima ?: "—", TzAccent2, Modifier.weight(1f))
                        InfoTile("En pista ahora", if (enVivo > 0) "$enVivo en vivo" else "Libre", if (enVivo > 0) TzRed else TzTextDim, Modifier.weight(1f))
                    }
                    // The gap is shown only when your best is slower than the record. For example,
                    // best 65430 and record 64100 give 1330 / 1000, which prints "1.33" in the
                    // default locale.
                    if (bestMs != null && recordMs != null && bestMs!! > recordMs!!) {
                        Text("Estás a %.2f s del récord de la pista. ¡A por él!".format((bestMs!! - recordMs!!) / 1000.0), color = TzTextDim, fontSize = 12.sp)
                    }
                    // Aviso si no hay línea de meta
                    val cfg = det.configs.firstOrNull()
                    // The warning appears only when no config at all has a line of tipo "meta".
                    // cfg only confirms that at least one config exists.
                    if (cfg != null && det.configs.none { c -> c.lineas.any { it.tipo == "meta" } }) {
                        Text("⚠ Esta pista aún no tiene línea de meta; pídele al organizador que la coloque en el Editor.", color = TzYellow, fontSize = 12.sp)
                    }
                }
                Row(Modifier.fillMaxWidth().background(TzBg2).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    TzGhostButton("Atrás", Modifier.weight(1f), onBack)
                    // The weights 1 and 1.4 give this button about 58% of the row width.
                    TzPrimaryButton("▶ Entrar a pista", onClick = onStart, modifier = Modifier.weight(1.4f))
                }
            }
        }
    }
}

/**
 * Draws a fixed-style stat tile with the label uppercased over the colored value. The caller
 * passes the modifier, which the rows use to share width equally.
 */
@Composable
private fun InfoTile(label: String, value: String, color: Color, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(TzBg2).border(1.dp, TzLine, RoundedCornerShape(12.dp)).padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label.uppercase(), color = TzTextDim, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp)
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.Black)
    }
}

/** Récord de la pista en esa config (null si no hay o el servicio falla). */
internal suspend fun recordPistaMs(autodromoId: Long, configId: Long): Long? =
    runCatching { App.api.records(autodromoId).records.firstOrNull { r -> r.configId == configId }?.tiempoMs }.getOrNull()

/** Clima actual basado en la ubicación, vía Open-Meteo (sin API key). Tolerante a fallos. */
private suspend fun fetchWeather(lat: Double, lon: Double): String? = withContext(Dispatchers.IO) {
    // Any exception (connection, timeout, HTTP error status on reading, or a missing "current" or
    // "temperature_2m" key) turns into a null result.
    runCatching {
        // The path is appended directly to App.WEATHER_URL, so that base must end with a slash.
        // Doubles are interpolated with toString, which does not depend on locale.
        val url = URL("${App.WEATHER_URL}v1/forecast?latitude=$lat&longitude=$lon&current=temperature_2m,wind_speed_10m,weather_code")
        val conn = url.openConnection() as HttpURLConnection
        // Both timeouts cap each wait at 5 seconds. HttpURLConnection's default of 0 would wait
        // indefinitely.
        conn.connectTimeout = 5000; conn.readTimeout = 5000
        val txt = conn.inputStream.bufferedReader().use { it.readText() }
        val cur = JSONObject(txt).getJSONObject("current")
        val temp = cur.getDouble("temperature_2m")
        // Wind is optional and defaults to 0, while temperature is required. For example, 23.6 and
        // 12.2 format as "24°C · viento 12 km/h".
        val wind = cur.optDouble("wind_speed_10m", 0.0)
        "%.0f°C · viento %.0f km/h".format(temp, wind)
    }.getOrNull()
}
