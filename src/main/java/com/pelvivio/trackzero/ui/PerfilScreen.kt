/*
 * Shows and edits the signed-in user's profile. It covers the name and nickname, which are seeded
 * from the passed User and refreshed once from the API, plus optional pilot data fields that start
 * empty, a language picker and a speed-unit toggle. All edits stay in remembered local state until
 * the save button sends every field together in a single updateMe map. Picking a language is
 * handled differently: it is saved locally and handed to saveIdioma at once, and then the activity
 * is recreated. The private field helper gives each text input the same full-width, single-line
 * layout.
 */
package com.pelvivio.trackzero.ui

import android.app.Activity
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.R
import com.pelvivio.trackzero.data.api.User
import com.pelvivio.trackzero.i18n.LocaleManager
import com.pelvivio.trackzero.ui.theme.TzAccent
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzLine
import com.pelvivio.trackzero.ui.theme.TzPanel
import com.pelvivio.trackzero.ui.theme.TzRed
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun PerfilScreen(user: User, onBack: () -> Unit, onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val ctx = LocalContext.current
    // Each value is remembered for as long as the screen stays composed, so a new user argument
    // does not reset what was typed. A null name or nickname becomes an empty string, so the text
    // field always has a value.
    var nombre by remember { mutableStateOf(user.nombre ?: "") }
    var apodo by remember { mutableStateOf(user.apodo ?: "") }
    // The pilot data fields start empty each time the screen opens. They are only read here when
    // the save map is built.
    var emerg_nombre by remember { mutableStateOf("") }
    var emerg_tel by remember { mutableStateOf("") }
    var sangre by remember { mutableStateOf("") }
    var licencia by remember { mutableStateOf("") }
    var seguro by remember { mutableStateOf("") }
    var idioma by remember { mutableStateOf(user.idioma) }
    var unidades by remember { mutableStateOf(user.unidades) }
    // msg holds the save result shown under the button, and null hides it. busy is true while a
    // save request is running.
    var msg by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // refresca datos del piloto al abrir
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when the screen enters composition. Any failure is
        // swallowed, which leaves the values taken from the user parameter.
        try {
            val u = App.api.me().user
            // A null from the server keeps the current value instead of blanking it. For example,
            // a server nickname of null leaves a typed "Rayo" in place.
            nombre = u.nombre ?: nombre
            apodo = u.apodo ?: apodo
        }
        catch (_: Throwable) {}
    }

    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar(stringResource(R.string.perfil_titulo), onBack = onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(user.email, color = TzTextDim, fontSize = 13.sp)
            // Roles other than the two listed, including null or unrecognised strings, are shown
            // as pilot.
            Text(
                when (user.rol) { "dios" -> "Administrador"; "medio_admin" -> "Organizador"; else -> "Piloto" },
                color = TzAccent, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold
            )

            field("Nombre", nombre) { nombre = it }
            field("Apodo", apodo) { apodo = it }

            Spacer(Modifier.height(14.dp))
            Text("DATOS DEL PILOTO (opcionales)", color = TzTextDim, fontSize = 12.sp,
                fontWeight = FontWeight.Bold)
            field("Contacto de emergencia", emerg_nombre) { emerg_nombre = it }
            field("Teléfono de emergencia", emerg_tel) { emerg_tel = it }
            field("Tipo de sangre", sangre) { sangre = it }
            field("Licencia", licencia) { licencia = it }
            field("Seguro", seguro) { seguro = it }

            Spacer(Modifier.height(14.dp))
            Text(stringResource(R.string.ajustes_titulo).uppercase(), color = TzTextDim,
                fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.ajustes_idioma), color = TzText, fontSize = 13.sp)
            // chunked(4) splits these eight languages into two rows of four buttons, each given
            // equal width through weight(1f). A ninth language would form a third row whose single
            // button stretches across the full width.
            val langs = listOf("es" to "Español", "en" to "English", "de" to "Deutsch",
                "fr" to "Français", "zh" to "中文", "ja" to "日本語", "ko" to "한국어", "ru" to "Русский")
            Column(modifier = Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                langs.chunked(4).forEach { fila ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        fila.forEach { (code, label) ->
                            val on = idioma == code
                            Box(
                                Modifier.weight(1f)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (on) TzRed.copy(alpha = 0.16f) else TzPanel)
                                    .border(1.dp, if (on) TzRed else TzLine, RoundedCornerShape(8.dp))
                                    .clickable {
                                        // The selection and the local save happen before recreate,
                                        // which discards this composition and its remembered
                                        // state. When the context is not an Activity, no recreate
                                        // happens and only the highlight changes.
                                        idioma = code
                                        LocaleManager.save(ctx, code)
                                        // Its own scope: the recreate below cancels the screen's.
                                        CoroutineScope(Dispatchers.IO).launch { saveIdioma(code) }
                                        if (ctx is Activity) ctx.recreate()
                                    }
                                    .padding(vertical = 7.dp),
                                contentAlignment = Alignment.Center
                            ) { Text(label, color = if (on) TzRed else TzTextDim,
                                fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(stringResource(R.string.ajustes_unidades), color = TzText, fontSize = 13.sp)
            Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a unit only changes local state. The choice is sent to the server only
                // when the save button is pressed.
                listOf("kmh" to "km/h", "mph" to "mph").forEach { (u, lbl) ->
                    val on = unidades == u
                    Box(
                        Modifier.clip(RoundedCornerShape(8.dp))
                            .background(if (on) TzAccent.copy(alpha = 0.16f) else TzPanel)
                            .border(1.dp, if (on) TzAccent else TzLine, RoundedCornerShape(8.dp))
                            .clickable { unidades = u }
                            .padding(horizontal = 16.dp, vertical = 7.dp)
                    ) { Text(lbl, color = if (on) TzAccent else TzTextDim, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }
            }

            Spacer(Modifier.height(14.dp))
            // busy both relabels and disables the button, so a second tap cannot start an
            // overlapping request until the finally block clears it.
            TzPrimaryButton(if (busy) "Guardando…" else "Guardar", !busy, modifier = Modifier.fillMaxWidth()) {
                busy = true; msg = null
                // This runs in the screen's own coroutine scope, so the request belongs to this
                // composition rather than to the separate IO scope used for the language.
                scope.launch {
                    try {
                        // All nine keys are sent on every save, including empty strings for
                        // optional fields the user never touched.
                        App.api.updateMe(
                            mapOf(
                                "nombre" to nombre,
                                "apodo" to apodo,
                                "idioma" to idioma,
                                "unidades" to unidades,
                                "emerg_nombre" to emerg_nombre,
                                "emerg_tel" to emerg_tel,
                                "sangre" to sangre,
                                "licencia" to licencia,
                                "seguro" to seguro,
                            )
                        )
                        // Any exception, from the network or the server, ends in the same generic
                        // failure text. busy is reset in finally on both paths.
                        msg = "Guardado."
                    } catch (_: Throwable) {
                        msg = "No se pudo guardar."
                    } finally { busy = false }
                }
            }
            // Text appears only after a save attempt, because pressing save clears msg to null
            // first and the coroutine sets it afterwards.
            msg?.let { Spacer(Modifier.height(8.dp)); Text(it, color = TzTextDim, fontSize = 12.sp) }

            Spacer(Modifier.height(24.dp))
            // Logout is delegated to the caller through onLogout. Nothing on this screen clears
            // any state itself.
            TzGhostButton(stringResource(R.string.auth_salir), modifier = Modifier.fillMaxWidth(), onClick = onLogout)
            Spacer(Modifier.height(14.dp))
            Text("TrackZero v41",
                modifier = Modifier.fillMaxWidth(), color = TzTextDim, fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
            // Tapping opens an external download page through the platform URI handler rather than
            // doing anything inside the app.
            Text(stringResource(R.string.ajustes_buscar_act),
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                    .clickable { uriHandler.openUri("https://downloads.example/descargar") },
                color = TzAccent, fontSize = 11.sp,
                textAlign = TextAlign.Center)
        }
    }
}

/**
 * Shared input layout: full width, an 8dp gap above, the label drawn in the outline, and
 * singleLine so the field stays on one line.
 */
@Composable
private fun field(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text(label) }, singleLine = true)
