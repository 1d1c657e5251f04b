/*
 * Shows laps awaiting review to an admin and lets each one be switched between valid and invalid.
 * Three remembered states (loading, error and rows) are filled by a load that runs once when the
 * screen enters composition. The same states go to each row's toggle handler so it can update
 * them. Rows stay null until a load sets them, which is how "Cargando…" is told apart from an
 * empty list.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.RevisionRow
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzGreen
import com.pelvivio.trackzero.ui.theme.TzRed
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim

/** Revisión de vueltas (admin): marcar cada una como válida o inválida. */
@Composable
fun AdminVueltasScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val rows = remember { mutableStateOf<List<RevisionRow>?>(null) }
    LaunchedEffect(Unit) { adminVueltasLoadRows(loading, error, rows) }
    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar("Revisión de vueltas", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(14.dp)) {
            error.value?.let { Text("Error: $it", color = TzRed, fontSize = 13.sp) }
            val list = rows.value
            // Null rows with loading false leave a blank line, so after a failed first load only
            // the error text above is shown.
            if (list == null) Text(if (loading.value) "Cargando…" else "", color = TzTextDim)
            else if (list.isEmpty()) Text("No hay vueltas por revisar.", color = TzTextDim)
            list?.forEach { r ->
                val ok = r.valida == 1
                Text("V${r.numeroVuelta} · ${fmtLap(r.tiempoMs)} · ${r.piloto ?: ""}", color = TzText, fontWeight = FontWeight.Bold)
                Row {
                    // ok is true only when valida is exactly 1; any other value, including 0,
                    // shows INVÁLIDA and offers "Marcar válida".
                    Text("${r.autodromo ?: ""} · ${if (ok) "VÁLIDA" else "INVÁLIDA"}", Modifier.weight(1f).padding(top = 12.dp),
                        color = if (ok) TzGreen else TzRed, fontSize = 12.sp)
                    // The handler receives the inverted flag, so a valid lap is sent false and an
                    // invalid one true.
                    TextButton(AdminVueltaValidaClick(scope, r, !ok, loading, error, rows)) {
                        Text(if (ok) "Marcar inválida" else "Marcar válida")
                    }
                }
            }
        }
    }
}

/** Carga las vueltas en revisión; el error queda en [error]. */
internal suspend fun adminVueltasLoad(loading: MutableState<Boolean>, error: MutableState<String?>, rows: MutableState<List<RevisionRow>?>) {
    // Both are reset before the request, so a stale error is not shown while a reload is running.
    loading.value = true; error.value = null
    // On failure rows keep their previous value, and a null message becomes the generic "Error".
    try { rows.value = App.api.vueltasRevision().vueltas } catch (e: Exception) { error.value = e.message ?: "Error" }
    loading.value = false
}

internal fun adminVueltasSetError(error: MutableState<String?>, msg: String?) { error.value = msg ?: "Error" }
