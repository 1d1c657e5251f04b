/*
 * Race-control screens for active sessions. The control screen lets an operator pick a session,
 * send one of four named flags or clear them, open its live view, and send a titled notice to
 * entrants. The spectator screen lists the same sessions and opens one on tap. Both load the
 * session list once on entry through App.api.sesionesActivas and turn any failure into an empty
 * list. The control screen keeps its state in remembered MutableState holders and passes the
 * holders, not their values, to the suspend handlers; the small setters here write into those
 * holders.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.SesionActiva
import com.pelvivio.trackzero.ui.theme.TzAccent
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzRed
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim
import kotlinx.coroutines.launch

// Estado de la pantalla de control de carrera para sus manejadores.
internal fun controlCarreraSetMsg(msg: MutableState<String?>, s: String) { msg.value = s }
internal fun controlCarreraSetAvisoMsg(avisoMsg: MutableState<String?>, s: String) { avisoMsg.value = s }
internal fun controlCarreraSetBusy(busy: MutableState<Boolean>, b: Boolean) { busy.value = b }
internal fun controlCarreraTitulo(titulo: MutableState<String>): String = titulo.value
internal fun controlCarreraCuerpo(cuerpo: MutableState<String>): String = cuerpo.value

/** Control de carrera: sesiones activas, banderas a una sesión, avisos a los inscritos. */
@Composable
fun ControlCarreraScreen(onOpen: (SesionActiva) -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val sesiones = remember { mutableStateOf<List<SesionActiva>?>(null) }
    val sel = remember { mutableStateOf<SesionActiva?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val titulo = remember { mutableStateOf("") }
    val cuerpo = remember { mutableStateOf("") }
    val avisoMsg = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // A failed request shows "No hay sesiones activas." rather than an error. Until the request
    // returns, sesiones is null, so neither the empty text nor any row appears.
    LaunchedEffect(Unit) { sesiones.value = runCatching { App.api.sesionesActivas().sesiones }.getOrDefault(emptyList()) }
    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar("Control de carrera", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("SESIONES", color = TzTextDim, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
            if (sesiones.value?.isEmpty() == true) Text("No hay sesiones activas.", color = TzTextDim)
            // The selected session is highlighted by matching sesionId, not by object equality.
            sesiones.value.orEmpty().forEach { x ->
                Text(sesionLabel(x), color = if (sel.value?.sesionId == x.sesionId) TzAccent else TzText, fontSize = 14.sp,
                    modifier = Modifier.fillMaxWidth().clickable { sel.value = x }.padding(vertical = 6.dp))
            }
            // Flag and live controls appear only once a session is tapped, and each handler
            // receives the session captured at that composition.
            sel.value?.let { x ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Flag names are sent in lowercase; only the button label is uppercased.
                    listOf("verde", "amarilla", "roja", "cuadros").forEach { t ->
                        TzGhostButton(t.uppercase()) { scope.launch { controlCarreraEnviarBandera(x, t, msg) } }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TzGhostButton("Limpiar banderas") { scope.launch { controlCarreraLimpiarBanderas(x, msg) } }
                    TzPrimaryButton("Ver en vivo") { onOpen(x) }
                }
            }
            msg.value?.let { Text(it, color = TzTextDim, fontSize = 12.sp) }
            Text("AVISO A INSCRITOS", color = TzTextDim, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 12.dp))
            OutlinedTextField(titulo.value, { titulo.value = it }, Modifier.fillMaxWidth(), label = { Text("Título") }, singleLine = true)
            OutlinedTextField(cuerpo.value, { cuerpo.value = it }, Modifier.fillMaxWidth(), label = { Text("Mensaje") })
            // busy is set inside the click itself, before the coroutine starts. The button is
            // therefore disabled on the next frame, even while the send is only being launched.
            TzPrimaryButton(if (busy.value) "Enviando…" else "Enviar aviso", !busy.value) {
                busy.value = true
                scope.launch { controlCarreraEnviarAviso(titulo, cuerpo, avisoMsg, busy) }
            }
            // Any notice message that does not start with "Aviso enviado" is drawn in red, so the
            // handler's wording decides between the success and error colors.
            avisoMsg.value?.let { Text(it, color = if (it.startsWith("Aviso enviado")) TzText else TzRed, fontSize = 12.sp) }
        }
    }
}

/** Sesiones en vivo para espectadores: tocar una abre su timing. */
@Composable
fun LiveSesionesScreen(onOpen: (SesionActiva) -> Unit, onBack: () -> Unit) {
    val sesiones = remember { mutableStateOf<List<SesionActiva>?>(null) }
    LaunchedEffect(Unit) { sesiones.value = runCatching { App.api.sesionesActivas().sesiones }.getOrDefault(emptyList()) }
    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar("En vivo", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp)) {
            // Here null means still loading, whereas the control screen shows nothing while the
            // list is null.
            if (sesiones.value == null) Text("Cargando…", color = TzTextDim)
            else if (sesiones.value!!.isEmpty()) Text("No hay sesiones activas.", color = TzTextDim)
            sesiones.value.orEmpty().forEach { x ->
                Column(Modifier.fillMaxWidth().clickable { onOpen(x) }.padding(vertical = 8.dp)) {
                    Text(sesionLabel(x), color = TzText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // Only the exact state "en_vivo" gets the live badge; other states are shown
                    // as they are, and a null state as empty.
                    Text("${x.autodromo ?: "—"} · ${if (x.estado == "en_vivo") "🔴 EN VIVO" else x.estado ?: ""}", color = TzTextDim, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Falls back from evento to "Sesión", and from sesion to tipo to sesionId. For example, evento
 * "Copa", sesion null and tipo "qualy" give "Copa · qualy".
 */
internal fun sesionLabel(x: SesionActiva) = "${x.evento ?: "Sesión"} · ${x.sesion ?: x.tipo ?: x.sesionId}"
