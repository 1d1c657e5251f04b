/*
 * A single screen that creates an event and then builds it out. While eventoId is null it shows
 * the create form (track, name, type). eventoId starts as editId and is handed to crearEvento;
 * once it holds an id, the same composition shows sections for days, sessions and categories, plus
 * publishing. With an editId it first loads the event through manageEvento, and it also offers
 * renaming, deleting categories and managing enrolled drivers. Network work runs in suspend
 * helpers launched in the composition scope, and results are reported through msg.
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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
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
import com.pelvivio.trackzero.data.api.Inscrito
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim
import com.pelvivio.trackzero.ui.theme.TzYellow
import kotlinx.coroutines.launch

/** Crear un evento (autódromo, nombre, tipo) y armarlo: días, sesiones, categorías; o editar uno ([editId]). */
@Composable
fun AdminEventosScreen(editId: Long?, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // All of this state is remembered only while the screen stays in composition; leaving the
    // screen discards it.
    val auto = remember { mutableStateOf<Autodromo?>(null) }
    val nombre = remember { mutableStateOf("") }
    val tipo = remember { mutableStateOf("track_day") }
    val eventoId = remember { mutableStateOf(editId) }
    val nip = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Each day is a pair of id and label "fecha · tipo".
    val dias = remember { mutableStateListOf<Pair<Long, String>>() }
    // Loading an existing event fills dias and cats but not this list, so it shows only sessions
    // added on this visit.
    val sesiones = remember { mutableStateListOf<String>() }
    val cats = remember { mutableStateListOf<Pair<Long, String>>() }
    val inscritos = remember { mutableStateOf<List<Inscrito>>(emptyList()) }
    val pistas = remember { mutableStateOf<List<Autodromo>>(emptyList()) }
    // Remembered so the helpers receive the same MensajeSetter on every recomposition.
    val onMsg = remember { MensajeSetter(msg) }

    // Keyed on editId. In create mode it loads the track list; in edit mode it loads the event,
    // and any failure shows "No se pudo cargar".
    LaunchedEffect(editId) {
        if (editId == null) loadPistas(ctx, pistas)
        else runCatching {
            val e = App.api.manageEvento(editId).evento
            nombre.value = e.nombre; tipo.value = e.tipo; nip.value = e.nip
            // Clearing before adding keeps a rerun from duplicating entries.
            dias.clear(); dias += e.dias.map { it.id to "${it.fecha} · ${it.tipo}" }
            cats.clear(); cats += e.categorias.map { it.id to it.nombre }
            reloadInscritos(editId, inscritos, onMsg)
        }.onFailure { msg.value = "No se pudo cargar: ${it.message}" }
    }

    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar(if (editId == null) "Crear evento" else "Editar evento", onBack)
        // weight(1f) lets the scrolling column take the height left under the top bar.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            msg.value?.let { Text(it, color = TzYellow, fontSize = 13.sp) }
            // The build sections below use this snapshot of the event id.
            val eid = eventoId.value
            if (eid == null) {
                Text("Autódromo", color = TzTextDim, fontWeight = FontWeight.Bold)
                // Picking chip i selects pistas[i], so chip order must match the list.
                Chips(pistas.value.map { it.nombre }, auto.value?.nombre) { i -> auto.value = pistas.value[i] }
                formField("Nombre del evento", nombre.value) { nombre.value = it }
                // The index maps back into the same literal list, so both lists must keep the same
                // order.
                Chips(listOf("track_day", "carrera", "practica"), tipo.value) { i -> tipo.value = listOf("track_day", "carrera", "practica")[i] }
                // Enabled only when not busy, a track is picked and the name is not blank.
                TzPrimaryButton("Crear evento", !busy.value && auto.value != null && nombre.value.isNotBlank(), Modifier.fillMaxWidth()) {
                    // busy is set before the launch, so a second tap is blocked at once; busy is
                    // also passed into crearEvento.
                    busy.value = true
                    scope.launch { crearEvento(auto, nombre, tipo, eventoId, nip, msg, busy) }
                }
                // Ends the column's content here, so the build sections stay hidden until the
                // event has an id.
                return@Column
            }
            // Launcher finds this text with a regex to learn the NIP, so changing "NIP del evento:
            // " breaks its "@nip".
            nip.value?.let { Text("NIP del evento: $it", color = TzText, fontSize = 16.sp, fontWeight = FontWeight.Black) }
            // Renaming appears only in edit mode; right after a create, editId is still null.
            if (editId != null) NombreSectionContent(scope, eid, nombre, msg)

            Section("Días")
            dias.forEach { Text(it.second, color = TzText) }
            val fecha = remember { mutableStateOf("") }
            val diaTipo = remember { mutableStateOf("practica") }
            val precio = remember { mutableStateOf("0") }
            formField("Fecha (AAAA-MM-DD)", fecha.value) { fecha.value = it }
            Chips(listOf("practica", "carrera"), diaTipo.value) { i -> diaTipo.value = listOf("practica", "carrera")[i] }
            formField("Precio (pesos)", precio.value) { precio.value = it }
            TzGhostButton("Agregar día", Modifier.fillMaxWidth()) {
                // The price in pesos is multiplied by 100 before sending, e.g. "250" becomes
                // 25000; text that is not a number becomes 0.
                scope.launch { agregarDia(eid, fecha.value.trim(), diaTipo.value, (precio.value.toIntOrNull() ?: 0) * 100, dias, msg) }
            }

            Section("Sesiones")
            sesiones.forEach { Text(it, color = TzText) }
            val diaSel = remember { mutableStateOf<Long?>(null) }
            val sesNombre = remember { mutableStateOf("") }
            val sesTipo = remember { mutableStateOf("practica") }
            // The selection is stored by day id and its label looked up, so nothing is highlighted
            // until a day is picked.
            Chips(dias.map { it.second }, dias.firstOrNull { it.first == diaSel.value }?.second) { i -> diaSel.value = dias[i].first }
            Chips(listOf("practica", "clasificacion", "carrera"), sesTipo.value) { i -> sesTipo.value = listOf("practica", "clasificacion", "carrera")[i] }
            formField("Nombre de la sesión", sesNombre.value) { sesNombre.value = it }
            TzGhostButton("Agregar sesión", Modifier.fillMaxWidth()) {
                val d = diaSel.value
                // With no day picked it only sets a message and sends no request.
                if (d == null) msg.value = "Elige el día de la sesión" else scope.launch { agregarSesion(eid, d, sesTipo.value, sesNombre.value, 1, sesiones, msg) }
            }

            Section("Categorías")
            // Iterates a copy, so coroutines that change cats cannot alter the list while it is
            // being drawn.
            cats.toList().forEach { (cid, cn) ->
                Row {
                    Text(cn, Modifier.weight(1f).padding(top = 12.dp), color = TzText)
                    // retainAll only removes categories; one on the server but not in cats is
                    // never added here.
                    if (editId != null) TextButton({ scope.launch {
                        borrarCategoria(cid, onMsg, eid, inscritos)
                        // Las categorías se releen del servidor: una con pilotos sigue ahí.
                        runCatching { App.api.manageEvento(eid).evento.categorias }
                            .onSuccess { c -> cats.retainAll { k -> c.any { it.id == k.first } } }
                    } }) { Text("Borrar") }
                }
            }
            val catNombre = remember { mutableStateOf("") }
            val catTipo = remember { mutableStateOf("auto") }
            formField("Nombre de la categoría", catNombre.value) { catNombre.value = it }
            Chips(listOf("auto", "moto", "gokart"), catTipo.value) { i -> catTipo.value = listOf("auto", "moto", "gokart")[i] }
            TzGhostButton("Agregar categoría", Modifier.fillMaxWidth()) {
                // The name field is cleared after agregarCategoria returns, whatever its result.
                scope.launch { agregarCategoria(eid, catNombre.value.trim(), catTipo.value, cats, msg); catNombre.value = "" }
            }

            if (editId != null) {
                Section("Inscritos")
                if (inscritos.value.isEmpty()) Text("Sin inscritos", color = TzTextDim)
                inscritos.value.forEach { ins ->
                    Text("#${ins.numero ?: "—"} ${ins.piloto ?: ""} · ${ins.categoria ?: ""}", color = TzText, fontWeight = FontWeight.Bold)
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        // Leaves out the driver's own category, so there is no button to move a
                        // driver to where they already are.
                        cats.filter { it.first != ins.categoriaId }.forEach { (cid, cn) ->
                            TextButton({ scope.launch { moverInscrito(ins, cid, onMsg, cn, eid, inscritos) } }) { Text("Mover a $cn") }
                        }
                        TextButton({ scope.launch { sacarInscrito(ins, onMsg, eid, inscritos) } }) { Text("Sacar") }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Has no enable condition, so it can be tapped any number of times once the event has
            // an id.
            TzPrimaryButton("Publicar evento", modifier = Modifier.fillMaxWidth()) { scope.launch { publicarEvento(eid, msg) } }
        }
    }
}

@Composable
private fun Section(title: String) {
    // Adds a gap above each section title, which is shown in upper case.
    Spacer(Modifier.height(8.dp))
    Text(title.uppercase(), color = TzTextDim, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
}

@Composable
private fun Chips(labels: List<String>, selected: String?, onPick: (Int) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A chip counts as selected when its label equals selected, so duplicate labels light up
        // together; onPick gets the chip's index.
        labels.forEachIndexed { i, l -> FilterChip(selected = l == selected, onClick = { onPick(i) }, label = { Text(l) }) }
    }
}

/** Campo de texto de una línea con etiqueta. */
@Composable
internal fun formField(label: String, value: String, onChange: (String) -> Unit) {
    // singleLine keeps each field to one line, so Enter does not add a newline.
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) },
        singleLine = true, modifier = Modifier.fillMaxWidth())
}

/** Recarga los inscritos del evento; un fallo se avisa por [onMsg]. */
internal suspend fun reloadInscritos(eventoId: Long, inscritos: MutableState<List<Inscrito>>, onMsg: (String) -> Unit) {
    // On success the whole list is replaced; on failure it stays as it was and onMsg gets the
    // message.
    runCatching { inscritos.value = App.api.inscritosEvento(eventoId).inscritos }
        .onFailure { onMsg("No se pudieron cargar los inscritos: ${it.message}") }
}
