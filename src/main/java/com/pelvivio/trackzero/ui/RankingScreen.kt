/*
 * Lets the user search tracks and view one track's leaderboard. On first composition the screen
 * fetches the user-created tracks and the deleted ids once through loadCreadas. It then reruns
 * rankingFilter whenever the query text or that pair changes, and rankingFilter writes the visible
 * list into pistas. Tapping a track hands the shared sel, loading and rows states to
 * RankingSelectAction. rankingScreenLoadLb fills rows for a track, and the small accessor
 * functions read or write the same MutableState objects from outside the composable.
 */
package com.pelvivio.trackzero.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.Autodromo
import com.pelvivio.trackzero.data.api.LeaderRow
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzGreen
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim

/** Ranking: buscar una pista y ver su leaderboard. */
@Composable
fun RankingScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val pistas = remember { mutableStateOf<List<Autodromo>>(emptyList()) }
    val sel = remember { mutableStateOf<Autodromo?>(null) }
    val loading = remember { mutableStateOf(false) }
    val rows = remember { mutableStateOf<List<LeaderRow>>(emptyList()) }
    // Stays null until the first fetch returns, so the filter effect below does nothing before
    // then.
    val creadas = remember { mutableStateOf<Pair<List<Autodromo>, Set<Long>>?>(null) }
    LaunchedEffect(Unit) { creadas.value = loadCreadas() }
    // Keyed on both the query and the fetched pair, so each keystroke cancels the running block
    // and starts a new one; the null check skips the block until loadCreadas has answered.
    LaunchedEffect(query.value, creadas.value) { creadas.value?.let { (c, b) -> rankingFilter(ctx, c, query, b, pistas) } }
    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar("Ranking", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp)) {
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text("Buscar pista") }, singleLine = true)
            sel.value?.let { a ->
                Text("🏆 ${a.nombre}", color = TzText, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
                if (loading.value) Text("Cargando…", color = TzTextDim)
                else if (rows.value.isEmpty()) Text("Sin vueltas válidas todavía.", color = TzTextDim)
                // Rows are listed in the order the service returns them, numbered from 1, and only
                // the first is drawn in green.
                rows.value.forEachIndexed { i, r ->
                    Text("${i + 1}. ${r.piloto ?: "—"}  ${fmtLap(r.mejorMs)} · ${r.vueltas} vueltas", color = if (i == 0) TzGreen else TzText, fontSize = 13.sp)
                }
            }
            pistas.value.forEach { a ->
                Text(a.nombre, color = TzText, fontSize = 15.sp, modifier = Modifier.fillMaxWidth()
                    .clickable(onClick = RankingSelectAction(a, scope, sel, loading, rows)).padding(vertical = 10.dp))
            }
        }
    }
}

// Estado de la pantalla de ranking para rankingFilter / RankingSelectAction.
internal fun rankingScreenQuery(query: MutableState<String>): String = query.value
internal fun rankingScreenSetPistas(pistas: MutableState<List<Autodromo>>, list: List<Autodromo>) { pistas.value = list }
internal fun rankingScreenSelect(sel: MutableState<Autodromo?>, a: Autodromo) { sel.value = a }

/** Leaderboard de la config por defecto del autódromo (vacío si no tiene configs). */
internal suspend fun rankingScreenLoadLb(loading: MutableState<Boolean>, rows: MutableState<List<LeaderRow>>, a: Autodromo) {
    // Raised before the network calls and lowered after them, so the screen shows its loading text
    // for the whole fetch.
    loading.value = true
    // Any failure in either call ends in an empty list, which the screen then shows as having no
    // valid laps.
    rows.value = runCatching {
        val cfgs = App.api.autodromo(a.id).autodromo.configs
        // Prefers the config flagged with esDefault == 1. If several are flagged, the first wins;
        // if none is flagged, the first config is used; with no configs at all, no leaderboard
        // request is made.
        val cfg = cfgs.firstOrNull { it.esDefault == 1 } ?: cfgs.firstOrNull()
        if (cfg == null) emptyList() else App.api.leaderboard(cfg.id).leaderboard
    }.getOrDefault(emptyList())
    loading.value = false
}

/** Las pistas creadas por el usuario y los ids borrados (vacíos si el servicio no responde). */
internal suspend fun loadCreadas(): Pair<List<Autodromo>, Set<Long>> =
    runCatching { App.api.autodromos(creadas = 1).autodromos }.getOrDefault(emptyList()) to
        runCatching { App.api.autodromosBorrados().ids.toSet() }.getOrDefault(emptySet())

/** Pistas para elegir: las creadas por el usuario y las del catálogo local, sin las borradas. */
internal suspend fun loadPistas(ctx: Context, pistas: MutableState<List<Autodromo>>) {
    // The two lists come from separate calls, one after the other, and a failure in one leaves the
    // other intact: if only the deleted-id call fails, the created tracks still arrive with an
    // empty set of removals.
    val (creadas, borrados) = loadCreadas()
    // A fresh empty query state is passed, so this call is not tied to the content of any text
    // field.
    rankingFilter(ctx, creadas, mutableStateOf(""), borrados, pistas)
}
