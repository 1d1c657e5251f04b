/*
 * Compose screen where a racer joins an event: they type the event NIP, look the event up, pick
 * one of its categories and one of their vehicles, then submit the join request. All state lives
 * in remembered vars that the two actions, buscarEvento and join, mutate. The UI re-renders from
 * those vars. If the server answers 409 with waiverRequired, the screen shows the waiver card and
 * blocks the join button until the checkbox is ticked. The second attempt then sends
 * waiverAceptado = true. After a successful join it refreshes the list of the racer's inscriptions
 * and can hand the event's track and live session to onRun.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.CatLite
import com.pelvivio.trackzero.data.api.EventoNip
import com.pelvivio.trackzero.data.api.Inscripcion
import com.pelvivio.trackzero.data.api.JoinRequest
import com.pelvivio.trackzero.data.api.JoinResponse
import com.pelvivio.trackzero.data.api.Vehiculo
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzPanel
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/** Corredor — Inscribirse a un evento con su NIP. El NIP identifica el evento:
 *  el corredor elige categoría y vehículo. Sin categoría elegida no hay inscripción. */
@Composable
fun JoinScreen(onBack: () -> Unit, onRun: ((Long?, Long?) -> Unit)? = null) {
    // Requests launched here belong to the composition's scope, so they are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    var joinedOk by remember { mutableStateOf(false) }   // para mostrar "Entrar ahora" al terminar
    // Used only to parse error bodies from joinByNip, so extra server fields do not make decoding
    // fail.
    val json = remember { Json { ignoreUnknownKeys = true } }
    var nip by remember { mutableStateOf("") }
    // Null means no successful lookup yet; it hides the category card and makes join refuse to
    // submit.
    var evento by remember { mutableStateOf<EventoNip?>(null) }
    var selCat by remember { mutableStateOf<CatLite?>(null) }
    var vehiculos by remember { mutableStateOf<List<Vehiculo>>(emptyList()) }
    var selVeh by remember { mutableStateOf<Vehiculo?>(null) }
    var inscripciones by remember { mutableStateOf<List<Inscripcion>>(emptyList()) }
    // Single status line shared by both actions; each action resets or overwrites it.
    var msg by remember { mutableStateOf<String?>(null) }
    // Non-null only after the server demands a waiver; it shows the waiver card and gates the join
    // button on waiverOk.
    var waiverTexto by remember { mutableStateOf<String?>(null) }
    var waiverOk by remember { mutableStateOf(false) }
    // True while either request runs; both buttons read it, so a second request cannot start
    // meanwhile.
    var busy by remember { mutableStateOf(false) }

    // Errors are swallowed, so a failed refresh keeps the previously shown list.
    suspend fun reloadIns() { runCatching { inscripciones = App.api.misInscripciones().inscripciones } }

    // Runs once per composition. If loading vehicles fails, the list stays empty and selVeh null,
    // so join asks the user to add a vehicle; inscriptions still load.
    LaunchedEffect(Unit) {
        runCatching {
            vehiculos = App.api.vehiculos().vehiculos
            // Preselects the first vehicle; an empty garage leaves it null.
            selVeh = vehiculos.firstOrNull()
        }
        reloadIns()
    }

    fun buscarEvento() {
        if (nip.isBlank()) { msg = "Escribe el NIP del evento"; return }
        // The previous event, its waiver and the run shortcut are cleared before the lookup, so
        // neither a failed search nor another event keeps them.
        busy = true; msg = null; evento = null; selCat = null; waiverTexto = null; waiverOk = false; joinedOk = false
        scope.launch {
            try {
                val e = App.api.eventoByNip(nip.trim()).evento
                // Preselects the first category; with no categories selCat stays null and join
                // stops at "Elige tu categoría".
                evento = e; selCat = e.categorias.firstOrNull()
                if (e.categorias.isEmpty())
                    msg = "Este evento aún no tiene categorías. Pídele al organizador que las cree."
            } catch (e: Exception) {
                // 404 is detected by substring of the exception text, e.g. a message containing
                // "HTTP 404" gives "NIP no encontrado"; anything else shows the raw message.
                msg = if ((e.message ?: "").contains("404")) "NIP no encontrado"
                      else "No se encontró el evento (${e.message})"
            } finally { busy = false }
        }
    }

    fun join() {
        // Copies the state into locals so the null checks below smart-cast and stay stable inside
        // the coroutine.
        val ev = evento; val cat = selCat; val veh = selVeh
        if (ev == null) { msg = "Primero busca el evento con su NIP"; return }
        if (cat == null) { msg = "Elige tu categoría"; return }
        if (veh == null) { msg = "Agrega un vehículo en tu Garage primero"; return }
        busy = true; msg = null
        scope.launch {
            try {
                // The first attempt normally sends waiverAceptado = false; only after the waiver
                // card is shown and ticked does it become true.
                val resp = App.api.joinByNip(
                    JoinRequest(nip.trim(), veh.id, cat.id, waiverAceptado = waiverOk)
                )
                if (resp.isSuccessful) {
                    // Assumes a successful response always carries a body.
                    val b = resp.body()!!
                    msg = "Inscrito a ${b.evento} · ${b.categoria}" +
                          (b.avisoNumero?.let { "\n⚠ $it" } ?: "")
                    // Clearing the waiver hides its card and removes the checkbox gate on the join
                    // button.
                    waiverTexto = null; waiverOk = false
                    joinedOk = true   // CTA "Entrar a correr ahora" con el evento confirmado
                    reloadIns()
                } else {
                    // A missing error body is parsed as "{}"; an unparseable one gives null, which
                    // falls through to the generic text, e.g. a 500 shows "No se pudo inscribir
                    // (500)".
                    val err = runCatching { json.decodeFromString<JoinResponse>(resp.errorBody()?.string() ?: "{}") }.getOrNull()
                    // Only a 409 that also carries waiverRequired starts the waiver flow; other
                    // 409s show the server's error text.
                    if (resp.code() == 409 && err?.waiverRequired == true) {
                        waiverTexto = err.waiverTexto ?: "Deslinde del organizador"
                        msg = "Acepta el deslinde para inscribirte."
                    } else msg = err?.error ?: "No se pudo inscribir (${resp.code()})"
                }
            } catch (e: Exception) { msg = "Error: ${e.message}" } finally { busy = false }
        }
    }

    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar("Unirse con NIP", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {

            Text("Pídele al organizador el NIP del evento (uno general para todo el evento).",
                color = TzTextDim)
            // Typing uppercases the NIP and drops the found event and category, so the user must
            // search again before joining.
            OutlinedTextField(value = nip, onValueChange = { nip = it.uppercase(); evento = null; selCat = null },
                label = { Text("NIP del evento") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 10.dp))
            Spacer(Modifier.height(8.dp))
            // Disabled while any request runs or the field is blank.
            Button(onClick = { buscarEvento() }, enabled = !busy && nip.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                // Shows "Buscando…" only during a lookup; while a join runs, evento is set and
                // this keeps its normal label.
                Text(if (busy && evento == null) "Buscando…" else "Buscar evento")
            }

            // Evento encontrado → resumen + elegir categoría
            evento?.let { e ->
                Spacer(Modifier.height(12.dp))
                Card(colors = CardDefaults.cardColors(containerColor = TzPanel)) {
                    Column(Modifier.padding(14.dp)) {
                        Text(e.nombre, fontWeight = FontWeight.Black, color = TzText)
                        Text("${e.autodromo ?: ""} · ${e.tipo}", color = TzTextDim,
                            style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(8.dp))
                        Text("Elige tu categoría:", color = TzTextDim, fontWeight = FontWeight.Bold)
                        Row(Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Selection is by id, so a chip stays selected across recompositions
                            // that rebuild the category objects.
                            e.categorias.forEach { c ->
                                FilterChip(selected = selCat?.id == c.id, onClick = { selCat = c },
                                    label = { Text(c.nombre + (c.nip?.let { " · NIP $it" } ?: "") + if (c.cerrada) " (cerrada)" else "") })
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            Text("Vehículo", color = TzTextDim, fontWeight = FontWeight.Bold)
            if (vehiculos.isEmpty()) Text("No tienes vehículos. Agrega uno en el Garage.", color = TzTextDim)
            else Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // One chip per vehicle; a null name shows as "Veh" and the number, when set, is
                // prefixed with #.
                vehiculos.forEach { v ->
                    FilterChip(selected = selVeh?.id == v.id, onClick = { selVeh = v },
                        label = { Text("${v.nombre ?: "Veh"}${v.numero?.let { " #$it" } ?: ""}") },
                        modifier = Modifier.padding(end = 6.dp))
                }
            }

            waiverTexto?.let { t ->
                Spacer(Modifier.height(12.dp))
                Card(colors = CardDefaults.cardColors(containerColor = TzPanel)) {
                    Column(Modifier.padding(14.dp)) {
                        Text("Deslinde de responsabilidad", fontWeight = FontWeight.Bold)
                        Text(t, color = TzTextDim, modifier = Modifier.padding(vertical = 8.dp))
                        Text("TrackZero solo provee telemetría; no organiza el evento.", color = TzTextDim,
                            style = MaterialTheme.typography.bodySmall)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The only place waiverOk turns true, which is what enables the join
                            // button while the waiver card is shown.
                            Checkbox(checked = waiverOk, onCheckedChange = { waiverOk = it })
                            Text("Acepto el deslinde del organizador")
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            Button(onClick = { join() },
                enabled = !busy && (waiverTexto == null || waiverOk), modifier = Modifier.fillMaxWidth()) {
                Text(if (busy) "Inscribiendo…" else "Unirse")
            }
            msg?.let { Spacer(Modifier.height(10.dp)); Text(it, color = TzText) }

            // Inscripción exitosa → entrar directo a correr en la pista del evento,
            // con la sesión en vivo si el organizador ya la abrió.
            if (joinedOk && onRun != null) {
                // The shortcut needs the event's track id; sesionActiva may be null, in which case
                // onRun gets null and the text says the live session is not open yet.
                evento?.autodromoId?.let { abId ->
                    Spacer(Modifier.height(12.dp))
                    TzPrimaryButton("▶ Entrar a correr ahora", modifier = Modifier.fillMaxWidth(),
                        onClick = { onRun(abId, evento?.sesionActiva) })
                    Text(
                        if (evento?.sesionActiva != null) "Te unes a la sesión en vivo del evento."
                        else "Corres en la pista del evento (el organizador aún no abre la sesión en vivo).",
                        color = TzTextDim, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }

            Spacer(Modifier.height(20.dp))
            Text("MIS INSCRIPCIONES", color = TzTextDim, fontWeight = FontWeight.Bold)
            // Filled by reloadIns at start and after each successful join.
            if (inscripciones.isEmpty()) Text("Aún no te has inscrito a ningún evento.", color = TzTextDim,
                modifier = Modifier.padding(top = 6.dp))
            else inscripciones.forEach { i ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.cardColors(containerColor = TzPanel)) {
                    Column(Modifier.padding(14.dp)) {
                        Text("${i.evento} · ${i.categoria}", fontWeight = FontWeight.SemiBold)
                        // A null vehicle or state renders as an empty string, and the number is
                        // shown as " #n" only when present.
                        Text("${i.vehiculo ?: ""}${i.numero?.let { " #$it" } ?: ""} · ${i.estado ?: ""}",
                            color = TzTextDim, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
