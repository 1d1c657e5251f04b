/*
 * Runs email sign-in. LoginScreen keeps the form values and a mode string (login, register,
 * verify, forgot or reset) in remembered state. FormScreen draws the fields and links for the
 * current mode and reports every edit back through callbacks. submit sends the request that
 * matches the mode through App.api. A reply that carries both user and token goes to onEmailAuth,
 * after Creds saves or clears the remembered email and password. Other replies move the mode
 * forward (register or login to verify, forgot to reset), so one form walks through several
 * requests, and authError turns failures into the message shown above the form.
 */
package com.pelvivio.trackzero.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.AuthResponse
import com.pelvivio.trackzero.data.api.EmailVerifyRequest
import com.pelvivio.trackzero.data.api.ForgotRequest
import com.pelvivio.trackzero.data.api.LoginRequest
import com.pelvivio.trackzero.data.api.RegisterRequest
import com.pelvivio.trackzero.data.api.ResetRequest
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzRed
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim
import com.pelvivio.trackzero.ui.theme.TzYellow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

/**
 * The error parameter is shown only while emsg is null, so any message from this screen hides it.
 */
@Composable
fun LoginScreen(
    onEmailAuth: (AuthResponse) -> Unit,
    error: String? = null,
    onGoogle: () -> Unit = {},
) {

    // ebusy disables the submit button through FormScreen's enabled flag and shows the spinner
    // while a request runs; emsg holds the message for the current step.
    var ebusy by remember { mutableStateOf(false) }
    var emsg by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // submit's coroutine runs in this scope, so it is tied to this composition.
    val scope = rememberCoroutineScope()
    // Pedir el permiso de ubicacion en runtime desde la pantalla de login.
    val locPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { }
    // Asks for fine and coarse location together; the result callback is empty, so the answer is
    // not read here.
    fun reqLocation() {
        locPerm.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    // The mode picks which request submit sends, which fields FormScreen shows, and the title and
    // button text.
    var authMode by remember { mutableStateOf("login") } // login | register | verify | forgot | reset

    // Starts from the remembered email, or from an empty string when "Recordarme" is off in the
    // account store.
    var email by remember { mutableStateOf(Creds.email(context)) }
    var password by remember { mutableStateOf("") }
    var nombre by remember { mutableStateOf("") }
    var telefono by remember { mutableStateOf("") }
    var ciudad by remember { mutableStateOf("") }
    var estadoTxt by remember { mutableStateOf("") }
    var pais by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // The box starts checked only if a non-blank email was remembered; a stored flag with a null
    // email gives "" and leaves it unchecked.
    var rememberCreds by remember { mutableStateOf(Creds.email(context).isNotBlank()) }

    // Al iniciar sesion exitosamente: si "Recordarme" esta marcado guarda el correo y la contrasena;
    // si no, borra ambos.
    fun persistCreds() {
        // Runs only after a reply with both user and token. In reset mode the saved password is
        // the new one, because the same password state holds it.
        if (rememberCreds) Creds.save(email, password) else Creds.clear()
    }

    // Clears the old message and sets busy before the request; the finally block clears busy even
    // when the request throws.
    fun submit() {
        scope.launch {
            ebusy = true; emsg = null
            try {
                // Each branch gives either a reply to log in with or null, which keeps the user on
                // the form with a message.
                val r = when (authMode) {
                    "register" -> {
                        // Pedir la ubicacion al crear la cuenta.
                        reqLocation()
                        // Email, name and the optional fields are trimmed, and blank optional
                        // fields are sent as null; the password is sent as typed. The location
                        // request is launched before this call.
                        val resp = App.api.register(RegisterRequest(email.trim(), password, nombre.trim(),
                            telefono.trim().ifBlank { null }, ciudad.trim().ifBlank { null },
                            estadoTxt.trim().ifBlank { null }, pais.trim().ifBlank { null }))
                        // Registering never logs in directly; it moves to verify and names the
                        // address from the reply, or the typed one if the reply has none.
                        authMode = "verify"; emsg = "Cuenta creada. Te enviamos un código a ${resp.email ?: email}"; null
                    }
                    "login" -> {
                        val resp = App.api.loginPassword(LoginRequest(email.trim(), password))
                        // When verification is required, the reply is dropped and the user must
                        // enter the emailed code.
                        if (resp.verificationRequired) { authMode = "verify"; emsg = "Verifica tu correo: te enviamos un código a ${resp.email ?: email}"; null } else resp
                    }
                    "verify" -> {
                        val resp = App.api.verifyCode(EmailVerifyRequest(email.trim(), code.trim()))
                        // A reply without user or token counts as a wrong or expired code.
                        if (resp.user == null || resp.token == null) { emsg = "Código incorrecto o vencido"; null } else resp
                    }
                    "forgot" -> { App.api.forgot(ForgotRequest(email.trim())); authMode = "reset"; emsg = "Si la cuenta existe, te enviamos un código."; null }
                    "reset" -> {
                        // Sends the code with the new password; a full reply logs the user in
                        // right away.
                        val resp = App.api.resetPassword(ResetRequest(email.trim(), code.trim(), password))
                        if (resp.user == null || resp.token == null) { emsg = "Código incorrecto o vencido"; null } else resp
                    }
                    else -> null
                }
                // Checks user and token again because the login branch returns its reply without
                // checking them.
                if (r != null && r.user != null && r.token != null) {
                    persistCreds()
                    // Hands on a new AuthResponse built only from user and token.
                    onEmailAuth(AuthResponse(r.user, r.token))
                }
            } catch (e: Exception) {
                // Every exception becomes a message here, so a failed request leaves the user on
                // the same mode.
                emsg = authError(e)
            } finally { ebusy = false }
        }
    }

    // The column scrolls so the longer register form fits on small screens.
    Column(Modifier.fillMaxSize().background(TzBg).verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text("TrackZero", color = TzRed, fontSize = 30.sp, fontWeight = FontWeight.Black)
        Text(when (authMode) {
            "register" -> "Crear cuenta"; "verify" -> "Verificar correo"
            "forgot" -> "Recuperar contraseña"; "reset" -> "Nueva contraseña"; else -> "Iniciar sesión"
        }, color = TzText, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 12.dp))
        (emsg ?: error)?.let { Text(it, color = TzYellow, fontSize = 13.sp, modifier = Modifier.padding(bottom = 8.dp)) }
        // Every field is wired to this screen's state. Changing mode also clears emsg so a message
        // from the last step does not linger. The button is disabled while busy, which stops a
        // second submit.
        FormScreen(email, { email = it }, password, { password = it }, code, { code = it },
            rememberCreds, { rememberCreds = it }, nombre, { nombre = it }, telefono, { telefono = it },
            ciudad, { ciudad = it }, estadoTxt, { estadoTxt = it }, pais, { pais = it },
            authMode, { authMode = it; emsg = null }, !ebusy,
            when (authMode) { "register" -> "Crear cuenta"; "verify" -> "Verificar"; "forgot" -> "Enviar código"; "reset" -> "Cambiar contraseña"; else -> "Entrar" },
            ::submit)
        // Google sign-in is offered only in login mode.
        if (authMode == "login") TzGhostButton("Continuar con Google", Modifier.fillMaxWidth().padding(top = 8.dp), onGoogle)
        if (ebusy) CircularProgressIndicator(color = TzRed, modifier = Modifier.padding(top = 12.dp))
    }
}

/**
 * Formulario de acceso: correo, contraseña, código, "Recordarme" y datos de registro; [mode] es el
 * modo (login | register | verify | forgot | reset) y decide qué campos y enlaces se ven.
 */
@Composable
fun FormScreen(
    email: String, onEmailChange: (String) -> Unit,
    password: String, onPasswordChange: (String) -> Unit,
    code: String, onCodeChange: (String) -> Unit,
    rememberCreds: Boolean, onRememberCredsChange: (Boolean) -> Unit,
    nombre: String, onNombreChange: (String) -> Unit,
    telefono: String, onTelefonoChange: (String) -> Unit,
    ciudad: String, onCiudadChange: (String) -> Unit,
    estado: String, onEstadoChange: (String) -> Unit,
    pais: String, onPaisChange: (String) -> Unit,
    mode: String, onModeChange: (String) -> Unit,
    enabled: Boolean, label: String, onClick: () -> Unit,
) {
    // Every field is single-line and full width; pw masks the typed text.
    @Composable
    fun field(v: String, lbl: String, on: (String) -> Unit, pw: Boolean = false) = OutlinedTextField(v, on,
        label = { Text(lbl) }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        visualTransformation = if (pw) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = TzText, unfocusedTextColor = TzText,
            focusedLabelColor = TzText, unfocusedLabelColor = TzTextDim))
    // Email is shown in every mode because every request sends it.
    field(email, "Correo", onEmailChange)
    // Login and register both use the same password state.
    if (mode == "login" || mode == "register") field(password, "Contraseña", onPasswordChange, pw = true)
    // The code field is shared by verify and reset.
    if (mode == "verify" || mode == "reset") field(code, "Código", onCodeChange)
    // The new password is the same state as the login password, so text typed earlier is already
    // filled in here.
    if (mode == "reset") field(password, "Nueva contraseña", onPasswordChange, pw = true)
    // The extra profile fields appear only when registering; submit sends the blank optional ones
    // as null.
    if (mode == "register") {
        field(nombre, "Nombre", onNombreChange)
        field(telefono, "Teléfono", onTelefonoChange)
        field(ciudad, "Ciudad", onCiudadChange)
        field(estado, "Estado", onEstadoChange)
        field(pais, "País", onPaisChange)
    }
    // The whole row toggles the setting; the Checkbox has a null handler, so clicks are handled
    // only by the row.
    if (mode == "login") Row(Modifier.toggleable(rememberCreds, onValueChange = onRememberCredsChange), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(rememberCreds, null)
        Text("Recordarme", color = TzText, fontSize = 13.sp)
    }
    // The label comes from the caller, so one button serves every mode.
    TzPrimaryButton(label, enabled, Modifier.fillMaxWidth().padding(top = 10.dp), onClick)
    // Login links to register and forgot; every other mode, verify included, offers only the way
    // back to login.
    Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        if (mode == "login") {
            TextButton({ onModeChange("register") }) { Text("Crear cuenta", color = TzTextDim) }
            TextButton({ onModeChange("forgot") }) { Text("Olvidé mi contraseña", color = TzTextDim) }
        } else TextButton({ onModeChange("login") }) { Text("Ya tengo cuenta", color = TzTextDim) }
    }
}

/** Destino de FormScreenRestartLambda: vuelve a componer el formulario. */
internal fun formScreenRestart(
    email: String, onEmailChange: (String) -> Unit, password: String, onPasswordChange: (String) -> Unit,
    code: String, onCodeChange: (String) -> Unit, rememberCreds: Boolean, onRememberCredsChange: (Boolean) -> Unit,
    nombre: String, onNombreChange: (String) -> Unit, telefono: String, onTelefonoChange: (String) -> Unit,
    ciudad: String, onCiudadChange: (String) -> Unit, estado: String, onEstadoChange: (String) -> Unit,
    pais: String, onPaisChange: (String) -> Unit, mode: String, onModeChange: (String) -> Unit,
    enabled: Boolean, label: String, onClick: () -> Unit,
    changed: Int, changed1: Int, changed2: Int, defaults: Int, composer: Composer, flags: Int,
) = restart(composer, flags) {
    // Passes FormScreen exactly the values the restart lambda captured, inside the block given to
    // restart.
    FormScreen(email, onEmailChange, password, onPasswordChange, code, onCodeChange, rememberCreds, onRememberCredsChange,
        nombre, onNombreChange, telefono, onTelefonoChange, ciudad, onCiudadChange, estado, onEstadoChange,
        pais, onPaisChange, mode, onModeChange, enabled, label, onClick)
}

/** Correo y contraseña recordados ("Recordarme") sobre AccountStore. */
object Creds {
    /**
     * Returns the last email only while the remember flag is set; a null email comes back as "".
     */
    fun email(context: Context): String = if (App.account.rememberCreds) App.account.lastEmail.orEmpty() else ""
    /**
     * Sets the flag, stores the trimmed email and keeps the password exactly as typed.
     */
    fun save(email: String, password: String) {
        App.account.rememberCreds = true
        App.account.lastEmail = email.trim()
        App.account.savedPassword = password
    }
    /**
     * Turns the flag off and removes both the email and the password, so the next LoginScreen
     * starts empty and unchecked.
     */
    fun clear() {
        App.account.rememberCreds = false
        App.account.lastEmail = null
        App.account.savedPassword = null
    }
}

/** Mensaje para el usuario según el error del servidor o de la red. */
fun authError(e: Throwable): String = when (e) {
    is HttpException -> {
        // Reads the error body, with a read failure giving null, and takes the first "error"
        // string field; for a body such as {"error":"Código vencido"} this yields "Código
        // vencido".
        val server = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            ?.let { Regex("\"error\"\\s*:\\s*\"([^\"]*)\"").find(it)?.groupValues?.get(1) }
        // 401, 409 and 404 always show fixed text; 400, 410 and other codes prefer the server's
        // text when one was found.
        when (e.code()) {
            401 -> "Correo o contraseña incorrectos"
            409 -> "Ese correo ya está registrado"
            400, 410 -> server ?: "Código incorrecto o vencido"
            404 -> "No existe una cuenta con ese correo"
            else -> server ?: "Error del servidor (${e.code()})"
        }
    }
    is IOException -> "Sin conexión con el servidor"
    else -> e.message ?: "Error desconocido"
}
