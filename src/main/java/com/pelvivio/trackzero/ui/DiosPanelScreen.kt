/*
 * An admin screen that lists user accounts from App.api.adminUsers, filters them through a search
 * field and offers per-account actions. The screen's state lives in MutableState holders created
 * in DiosPanelScreen, and those holders are handed to top-level functions such as loadUsers so
 * that coroutines can update the screen. Data flows from the typed query through a debounced
 * effect and loadUsers into users, which the LazyColumn renders as one card per account, each with
 * a scrollable row of ActionPills. Most pills go through act, which calls the API, writes a result
 * message and reloads. Two dialogs appear whenever giftFor or deleteFor holds a user, and closing
 * either one sets it back to null.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import com.pelvivio.trackzero.data.api.AdminUser
import com.pelvivio.trackzero.ui.theme.TzAccent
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════════════════════════
//  PANEL DEL DIOS — gestión de cuentas (ADMIN).
//  Listar + buscar, modo mecánico, dar premium, #1 fundador,
//  regalar pases, bloquear / desbloquear y BORRAR cuenta.
// ═══════════════════════════════════════════════════════════════════
@Composable
fun DiosPanelScreen(onBack: () -> Unit) {
    // Coroutines launched from click handlers run in this composition-bound scope, so they are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Los estados se guardan aparte para pasarlos a los manejadores de acciones.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val usersState = remember { mutableStateOf<List<AdminUser>>(emptyList()) }
    var users by usersState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    val deleteState = remember { mutableStateOf<AdminUser?>(null) }
    var deleteFor by deleteState
    val giftState = remember { mutableStateOf<AdminUser?>(null) }
    var giftFor by giftState

    // load reads queryState.value when it runs rather than capturing the text, so every reload
    // uses whatever the search field holds at that moment.
    suspend fun load() = loadUsers(loadingState, queryState, usersState, msgState)
    // This runs only once, when the screen first enters composition; later reloads come from the
    // query effect, act and the action handlers.
    LaunchedEffect(Unit) { load() }
    // búsqueda con pequeño debounce
    LaunchedEffect(query) { delay(350); load() }

    // The LazyColumn's weight(1f) gives the list all the height left after the top bar, search
    // field and message.
    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar("Panel del Dios · usuarios", onBack)
        OutlinedTextField(value = query, onValueChange = { query = it },
            label = { Text("Buscar por email o nombre", fontSize = 11.sp) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = TzText,
                unfocusedTextColor = TzText, focusedContainerColor = TzBg2,
                unfocusedContainerColor = TzBg2, focusedBorderColor = TzRed,
                unfocusedBorderColor = TzLine, focusedLabelColor = TzRed,
                unfocusedLabelColor = TzTextDim))
        // The message stays visible until something overwrites msgState; a successful reload does
        // not clear it.
        msg?.let { Text(it, color = TzTextDim, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp)) }
        // The spinner shows only while nothing is listed; during a reload with users already
        // shown, the old list stays visible and no spinner appears.
        if (loading && users.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = TzRed)
            }
        }
        // Cards are spaced 6 dp apart and scroll independently of the search field above.
        LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(users) { u ->
                // Acción genérica: aplica + muestra mensaje + recarga
                fun act(block: suspend () -> Unit, ok: String) {
                    scope.launch {
                        // If block throws, runCatching turns the exception into "Error: <message>"
                        // instead of the ok text; either way load() still runs next.
                        msg = runCatching { block(); ok }.getOrElse { "Error: ${it.message}" }
                        load()
                    }
                }
                // The border colour follows a fixed precedence: banned beats premium, and premium
                // beats plain. A banned premium user (banned = 1, premium = true) gets TzRed.
                TzCard(if ((u.banned != 0)) TzRed else (if (u.premium) TzPurple else TzLine)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Without a nombre, the card shows the part of the email before the
                            // first "@". If the email has no "@", substringBefore returns the
                            // whole string.
                            Text(u.nombre ?: u.email.substringBefore("@"),
                                color = TzText, fontSize = 13.sp, fontWeight = FontWeight.Black)
                            Text(u.email, color = TzTextDim, fontSize = 10.sp)
                            Text(buildString {
                                append(if ((u.banned != 0)) "BLOQUEADO" else "activo")
                                append(" · ${u.autos} autos"); append(" · ${u.cursos} cursos")
                                if (u.premium) append(" · PREMIUM")
                                if (u.esFundador) append(" · FUNDADOR")
                                u.suspendidoHasta?.let { append(" · SUSPENDIDO hasta $it") }
                                // The when has no else branch, so "none" and any other value add
                                // nothing to the status line.
                                when (u.modoMecanico) {
                                    "full" -> append(" · mecánico")
                                    "limited" -> append(" · confianza ${u.mecanicoDw}")
                                }
                            }, color = if ((u.banned != 0)) TzRed else TzAccent, fontSize = 10.sp)
                        }
                    }
                    // id is read once per card, so every action lambda below targets the same
                    // account even if u is later replaced by a reload.
                    val id = u.id
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
                        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(top = 8.dp)) {
                        // The gift dialog at the bottom of this function shows whenever giftState
                        // holds a user.
                        ActionPill("🎟️ Regalar pases", TzYellow, SetGiftForAction(u, giftState))
                        ActionPill(if (u.premium) "⬇ Quitar premium" else "⬆ Premium", TzPurple) {
                            // The new value is the opposite of premium as rendered. If the list is
                            // stale, the toggle is computed from the stale value until the reload
                            // finishes.
                            act({ App.api.adminSetPremium(id, !u.premium) }, "premium cambiado")
                        }
                        ActionPill("🔍 Mecánico", if (u.modoMecanico != "none") TzGreen else TzYellow) {
                            // The flag is true only when modoMecanico is "none"; for "full" or
                            // "limited" the call passes false. The pill is green for any value
                            // other than "none".
                            act({ App.api.adminGrantMechanic(id, u.modoMecanico == "none") }, "modo mecánico cambiado")
                        }
                        // These extra pills exist only in the "limited" mode. Both reuse
                        // adminGrantMechanic, and only the boolean they pass differs.
                        if (u.modoMecanico == "limited") {
                            ActionPill("⬆ Confianza", TzGreen) {
                                act({ App.api.adminGrantMechanic(id, true) }, "confianza subida")
                            }
                            ActionPill("⬇ Confianza", TzYellow) {
                                act({ App.api.adminGrantMechanic(id, false) }, "confianza bajada")
                            }
                        }
                        ActionPill(if (u.esFundador) "🏅 #1 fundador" else "🏆 Marcar #1", TzYellow) {
                            act({ App.api.adminSetFounder(id, !u.esFundador) }, "#1 fundador cambiado")
                        }
                        ActionPill(if ((u.banned != 0)) "🔓 Desbloquear" else "🔒 Bloquear", TzRed,
                            BanToggleAction(scope, u, u.banned != 0, msgState, loadingState, queryState, usersState))
                        // Exactly one of the two suspension pills shows: Suspender while
                        // suspendidoHasta is null, Quitar suspensión otherwise.
                        if (u.suspendidoHasta == null) ActionPill("⏸ Suspender 7 días", TzYellow,
                            SuspendWeekAction(scope, u, msgState, loadingState, queryState, usersState))
                        else ActionPill("▶ Quitar suspensión", TzGreen, LiftSuspensionAction(scope, u, msgState, loadingState, queryState, usersState))
                        // The confirmation dialog further down appears whenever deleteState holds
                        // a user; no API call is made from this pill's row.
                        ActionPill("🗑️ Borrar cuenta", TzRed, DeleteConfirmClick(u, deleteState))
                    }
                }
            }
        }
    }

    // ── Diálogo REGALAR PASES del piloto ──
    giftFor?.let { u ->
        var cant by remember { mutableStateOf("1") }
        // The dialog's remembered values live inside giftFor?.let, so they leave composition with
        // the dialog. Each time it reopens, it starts again at "1" and "track_day".
        val tipoState = remember { mutableStateOf("track_day") }
        var tipo by tipoState
        // Dismissing by tapping outside or pressing back clears giftFor, which removes the dialog
        // on the next recomposition.
        AlertDialog(onDismissRequest = { giftFor = null },
            title = { Text("Regalar pases a ${u.nombre ?: u.email}", color = TzText, fontSize = 15.sp, fontWeight = FontWeight.Black) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only digits are kept, and at most two of them, so the amount stays between 0
                    // and 99. For example, "1a23" becomes "123" and then "12".
                    OutlinedTextField(value = cant, onValueChange = { cant = it.filter(Char::isDigit).take(2) },
                        singleLine = true, label = { Text("Cantidad", fontSize = 11.sp) })
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The first element of each pair is the key stored in tipo, and the second
                        // is only the label the admin sees.
                        listOf("track_day" to "Track day", "carrera" to "Carrera").forEach { (k, lbl) ->
                            val sel = tipo == k
                            // The chip matching the current tipo is highlighted with accent
                            // colours; tapping the other chip switches the selection.
                            Box(Modifier.clip(RoundedCornerShape(8.dp))
                                .background(if (sel) TzAccent.copy(alpha = 0.2f) else TzPanel)
                                .border(1.dp, if (sel) TzAccent else TzLine, RoundedCornerShape(8.dp))
                                .clickable { tipo = k }.padding(horizontal = 12.dp, vertical = 8.dp)) {
                                Text(lbl, color = if (sel) TzAccent else TzTextDim, fontSize = 12.sp)
                            }
                        }
                    }
                    Text("Cortesía: gratis, los pases quedan 'disponibles' para que el piloto los active.",
                        color = TzTextDim, fontSize = 11.sp)
                }
            },
            confirmButton = {
                Text("Regalar", color = TzGreen, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.clickable {
                        // An empty field yields null from toIntOrNull and falls back to 1, while
                        // "0" passes through as 0.
                        val n = cant.toIntOrNull() ?: 1
                        // tipoState, msgState and giftState are passed as holders, so giftPases
                        // reads the chosen type and can update the screen after it resumes.
                        scope.launch { giftPases(u, n, tipoState, msgState, giftState) }
                    }.padding(8.dp))
            },
            dismissButton = { Text("Cancelar", color = TzTextDim, modifier = Modifier.clickable { giftFor = null }.padding(8.dp)) },
            containerColor = TzBg2)
    }

    // ── Diálogo BORRAR cuenta ──
    deleteFor?.let { u ->
        AlertDialog(onDismissRequest = { deleteFor = null },
            title = { Text("¿Borrar a ${u.nombre ?: u.email}?", color = TzText, fontSize = 15.sp, fontWeight = FontWeight.Black) },
            text = {
                Text("Se borra la cuenta y TODO su garaje (autos, build logs, " +
                    "historial, cursos, mantenimiento). NO se puede deshacer. " +
                    "Las posiciones que cargó a circuitos de OTROS quedan.",
                    color = TzTextDim, fontSize = 11.sp)
            },
            confirmButton = {
                Text("Sí, borrar", color = TzRed, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.clickable {
                        // uid is copied before launching so the coroutine does not depend on u
                        // after the dialog's state changes.
                        val uid = u.id
                        // deleteUserAction receives the same holders as loadUsers, plus
                        // deleteState for the dialog.
                        scope.launch { deleteUserAction(uid, msgState, deleteState, loadingState, queryState, usersState) }
                    }.padding(8.dp))
            },
            dismissButton = { Text("Cancelar", color = TzTextDim, modifier = Modifier.clickable { deleteFor = null }.padding(8.dp)) },
            containerColor = TzBg2)
    }
}

/**
 * The pill tints its background at 14% alpha and its border at 50% of the given colour. Because
 * clickable comes before padding, the padded area is part of the touch target.
 */
@Composable
private fun ActionPill(label: String, color: Color, onClick: () -> Unit) {
    Box(Modifier.clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.14f))
        .border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
        .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 7.dp)) {
        Text(label, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

// Estado del panel para los manejadores de acciones.
internal fun setGiftFor(giftFor: MutableState<AdminUser?>, u: AdminUser?) { giftFor.value = u }

/** Recarga la lista con la búsqueda actual; un fallo queda en msg y la lista anterior se conserva. */
internal suspend fun loadUsers(
    loading: MutableState<Boolean>, query: MutableState<String>,
    users: MutableState<List<AdminUser>>, msg: MutableState<String?>,
) {
    // loading is raised before the request so the spinner can show when the list is empty.
    loading.value = true
    try {
        // A blank or whitespace-only query such as "  " is sent as null rather than as text.
        users.value = App.api.adminUsers(query.value.ifBlank { null }).users
    } catch (e: Throwable) { msg.value = "No se pudo cargar: ${e.message}" }
    // Every Throwable is caught above, so loading is lowered after both success and failure; on
    // failure, users keeps its previous value.
    loading.value = false
}
