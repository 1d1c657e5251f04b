/*
 * Shows the events the signed-in user created, as cards with publish, inscribed, edit and delete
 * actions, plus a confirmation dialog for deleting. On first composition the screen loads the list
 * through App.api.misEventos() using the top-level reload. Each piece of screen state is kept as a
 * remembered MutableState object. The object is passed by reference to the action handlers the
 * screen builds, and the file-level setters write into those same objects. TzInscritosPanel
 * fetches one category's inscribed list itself over OkHttp. The screen shows one such panel for
 * each category of the single event whose panel is open.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.trackzero.App
import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.data.api.InscritosResp
import com.pelvivio.trackzero.data.api.MisEvento
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzBg2
import com.pelvivio.trackzero.ui.theme.TzBlue
import com.pelvivio.trackzero.ui.theme.TzOk
import com.pelvivio.trackzero.ui.theme.TzRed
import com.pelvivio.trackzero.ui.theme.TzSoft
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim
import com.pelvivio.trackzero.ui.theme.TzYellow

import kotlinx.coroutines.launch

/** "Mis eventos": lista los eventos que TÚ creaste y permite borrarlos. */
@Composable
fun MisEventosScreen(onBack: () -> Unit, onEditar: (Long) -> Unit) {
    // The scope is tied to this composition, so coroutines launched from clicks are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Los estados se guardan aparte para pasarlos a los manejadores de acciones.
    val eventosState = remember { mutableStateOf<List<MisEvento>>(emptyList()) }
    var eventos by eventosState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    val borrarState = remember { mutableStateOf<MisEvento?>(null) }
    var borrarFor by borrarState

    // Panel de inscritos de un evento.
    val inscritosState = remember { mutableStateOf<Long?>(null) }
    // Holds a single id, so at most one event's panel is open at a time; null means none is open.
    var inscritosDe by inscritosState   // evento_id con el panel abierto
    val catsState = remember { mutableStateOf<List<Pair<Long, String>>>(emptyList()) }
    // Shared by all cards, but only rendered under the card whose id matches inscritosDe.
    var catsDe by catsState // (id, nombre) del evento cargado

    // Binds the three state objects so the effect can call reload() with no arguments. Overload
    // resolution by arity picks the top-level three-argument function.
    suspend fun reload() = reload(loadingState, eventosState, msgState)
    // Keyed on Unit, so it runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(
        modifier = Modifier.fillMaxSize().background(TzBg),
    ) {
        TzTopBar("Mis eventos", onBack)
        // The message stays visible until something overwrites it or sets it to null.
        msg?.let { Text(it, color = TzTextDim, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp)) }

        when {
            // The spinner shows only while loading with an empty list. A reload over an existing
            // list keeps the old cards visible instead.
            loading && eventos.isEmpty() -> Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = TzRed)
            }
            eventos.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Aún no has creado eventos.", color = TzTextDim)
            }
        }

        // Always composed, even when empty. weight(1f) gives it the height left below the top bar
        // and the status line.
        LazyColumn(
            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(eventos) { e ->
                val aprobado = e.estado == "live"
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(TzBg2)
                        .then(if (aprobado) Modifier else Modifier.border(1.5.dp, TzRed, RoundedCornerShape(14.dp)))
                        .padding(14.dp),
                ) {
                    Column {
                        Text(e.nombre, color = TzText, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        Spacer(Modifier.height(3.dp))
                        // Uses municipio when it is not blank, otherwise the estado with its first
                        // letter uppercased. For example, municipio "" and estado "borrador" gives
                        // "Borrador".
                        val region = e.municipio.ifBlank { null }
                            ?: e.estado.replaceFirstChar { c -> c.uppercase() }
                        // The singular form is used only when the count is exactly 1, so a count
                        // of 0 reads "0 ediciones".
                        Text(
                            "📍 $region · ${e.edicionesCount} ${if (e.edicionesCount == 1) "edición" else "ediciones"} · " +
                                if (aprobado) "✅ Aprobado" else "⏳ Pendiente de revisión",
                            color = TzTextDim, fontSize = 11.5.sp,
                        )
                        if (!aprobado) {
                            Text(
                                "Aún no aparecerá en la app pública ni en tu calendario. Cuando un admin lo apruebe, lo verás ahí.",
                                color = TzSoft, fontSize = 11.sp,
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                            // Every estado except "borrador" is treated as published. "live" shows
                            // Despublicar, while "borrador" shows Publicar. The flag is passed to
                            // the handler along with the event.
                            val pub = e.estado != "borrador"
                            Pill(if (pub) "⏸ Despublicar" else "📢 Publicar", TzYellow, Modifier.weight(1f),
                                EstadoEventoAction(scope, e, pub, loadingState, eventosState, msgState))
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                            // Panel de inscritos: se abre y se cierra aquí mismo.
                            Pill("👥 Inscritos", TzOk, Modifier.weight(1f), ToggleInscritosAction(e, scope, inscritosState, catsState, msgState))
                            Pill("✏️ Editar ediciones", TzBlue, Modifier.weight(1f), EditarEventoAction(onEditar, e))
                            // This only selects the event for the dialog below; deletion waits for
                            // confirmation.
                            Pill("🗑 Borrar", TzRed, Modifier.weight(1f), SeleccionarBorrarAction(e, borrarState))
                        }
                        // Panel desplegable: inscritos de cada categoría del evento
                        if (inscritosDe == e.id) {
                            Spacer(Modifier.height(8.dp))
                            // Each category gets its own panel, and each panel issues its own
                            // request.
                            catsDe.forEach { (cid, cname) ->
                                TzInscritosPanel(baseUrl = App.BACKEND_URL, categoryId = cid, categoryName = cname)
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirmar borrado
    borrarFor?.let { e ->
        AlertDialog(
            onDismissRequest = { borrarFor = null },
            containerColor = TzBg2,
            title = { Text("¿Borrar “${e.nombre}”?", color = TzText, fontSize = 15.sp, fontWeight = FontWeight.Black) },
            text = { Text("Se borrarán también sus ediciones e inscripciones.", color = TzTextDim) },
            confirmButton = {
                Text("Sí, borrar", color = TzRed, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.clickable {
                        // The id is read before launching, and borrarEvento receives the state
                        // objects it needs to update after the delete.
                        val id = e.id; scope.launch { borrarEvento(id, msgState, borrarState, loadingState, eventosState) }
                    }.padding(8.dp))
            },
            dismissButton = { Text("Cancelar", color = TzTextDim, modifier = Modifier.clickable { borrarFor = null }.padding(8.dp)) },
        )
    }
}

/**
 * Draws a tinted button: fill at 14% and border at 50% of the given color's alpha. The caller's
 * modifier comes first, so weight from the Row applies before clipping and padding.
 */
@Composable
private fun Pill(label: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.14f))
            .border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
            .clickable { onClick() }
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

// Estado de la pantalla (los manejadores de acciones lo leen/escriben por aquí).
internal fun <T> setMsg(msg: MutableState<T>, value: T) { msg.value = value }
internal fun setBorrarFor(borrarFor: MutableState<MisEvento?>, e: MisEvento?) { borrarFor.value = e }
/**
 * Returns the id of the event whose inscribed panel is open, or null if none is.
 */
internal fun getInscritos(inscritosDe: MutableState<Long?>): Long? = inscritosDe.value
internal fun setInscritos(inscritosDe: MutableState<Long?>, id: Long?) { inscritosDe.value = id }
/**
 * Replaces the whole category list; the screen renders whatever list is stored here.
 */
internal fun setCats(catsDe: MutableState<List<Pair<Long, String>>>, cats: List<Pair<Long, String>>) { catsDe.value = cats }

/** Recarga "Mis eventos". */
internal suspend fun reload(loading: MutableState<Boolean>, eventos: MutableState<List<MisEvento>>, msg: MutableState<String?>) {
    // Set to true before the call, so the spinner can show if the list is still empty.
    loading.value = true
    // On failure the previous eventos list is left untouched, and only the message changes.
    runCatching { eventos.value = App.api.misEventos().eventos }
        .onFailure { msg.value = "No se pudo cargar: ${it.message}" }
    // Reset on both the success and failure paths, because runCatching absorbs the exception.
    loading.value = false
}

/**
 * ignoreUnknownKeys lets responses carry fields that InscritosResp does not declare without
 * failing the decode.
 */
private val inscritosJson = Json { ignoreUnknownKeys = true }
/**
 * One client is shared by every panel, so they reuse the same connection pool.
 */
private val inscritosClient = OkHttpClient()

/** Inscritos de una categoría, leídos del backend en [baseUrl]. */
@Composable
fun TzInscritosPanel(baseUrl: String, categoryId: Long, categoryName: String) {
    // Keyed on categoryId, so a different category starts again with no data and no error.
    var data by remember(categoryId) { mutableStateOf<InscritosResp?>(null) }
    var error by remember(categoryId) { mutableStateOf<String?>(null) }
    // Re-runs whenever baseUrl or categoryId changes.
    LaunchedEffect(baseUrl, categoryId) {
        runCatching {
            withContext(Dispatchers.IO) {
                // The path is appended directly, so baseUrl must end with "/". For a base ending
                // in "/api/" and id 5, the path becomes ".../api/categorias/5/inscritos".
                val req = Request.Builder().url("${baseUrl}categorias/$categoryId/inscritos")
                    .apply { App.account.token?.let { header("Authorization", "Bearer $it") } }.build()
                inscritosClient.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) error("HTTP ${r.code}")
                    // use closes the response after the body is read and decoded.
                    inscritosJson.decodeFromString(InscritosResp.serializer(), r.body!!.string())
                }
            }
        }.onSuccess { data = it }.onFailure { error = "No se pudo cargar: ${it.message}" }
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(categoryName, color = TzText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        val list = data?.inscritos
        // An error takes priority over data. A null list with no error means the request has not
        // finished yet.
        when {
            error != null -> Text(error!!, color = TzRed, fontSize = 11.sp)
            list == null -> Text("Cargando…", color = TzTextDim, fontSize = 11.sp)
            list.isEmpty() -> Text("Sin inscritos", color = TzTextDim, fontSize = 11.sp)
            else -> list.forEach { i ->
                Text("#${i.numero ?: "—"} ${i.piloto ?: ""} · ${i.vehiculo ?: ""}", color = TzTextDim, fontSize = 11.sp)
            }
        }
    }
}
