package com.pelvivio.trackzero.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.AuthResponse
import com.pelvivio.trackzero.data.api.EmailVerifyRequest
import com.pelvivio.trackzero.data.api.ForgotRequest
import com.pelvivio.trackzero.data.api.LoginRequest
import com.pelvivio.trackzero.data.api.RegisterRequest
import com.pelvivio.trackzero.data.api.ResetRequest
import kotlinx.coroutines.launch

@Composable
private fun LoginScreen(
    onEmailAuth: (AuthResponse) -> Unit
) {

    var ebusy by remember { mutableStateOf(false) }
    var emsg by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Pedir el permiso de ubicacion en runtime desde la pantalla de login.
    val locPerm = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()) { }
    fun reqLocation() {
        locPerm.launch(arrayOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    var authMode by remember { mutableStateOf("login") } // login | register | verify | forgot | reset

    var email by remember { mutableStateOf(Creds.email(context)) }
    var password by remember { mutableStateOf("") }
    var nombre by remember { mutableStateOf("") }
    var telefono by remember { mutableStateOf("") }
    var ciudad by remember { mutableStateOf("") }
    var estadoTxt by remember { mutableStateOf("") }
    var pais by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var rememberCreds by remember { mutableStateOf(Creds.email(context).isNotBlank()) }

    // Al iniciar sesion exitosamente: si "Recordarme" esta marcado guarda el correo y la contrasena;
    // si no, borra ambos.
    fun persistCreds() {
        if (rememberCreds) Creds.save(email, password) else Creds.clear()
    }

    fun submit() {
        scope.launch {
            ebusy = true; emsg = null
            try {
                val r = when (authMode) {
                    "register" -> {
                        // Pedir la ubicacion al crear la cuenta.
                        reqLocation()
                        val resp = App.api.register(RegisterRequest(email.trim(), password, nombre.trim(),
                            telefono.trim().ifBlank { null }, ciudad.trim().ifBlank { null },
                            estadoTxt.trim().ifBlank { null }, pais.trim().ifBlank { null }))
                        authMode = "verify"; emsg = "Cuenta creada. Te enviamos un código a ${resp.email ?: email}"; null
                    }
                    "login" -> {
                        val resp = App.api.loginPassword(LoginRequest(email.trim(), password))
                        if (resp.verificationRequired) { authMode = "verify"; emsg = "Verifica tu correo: te enviamos un código a ${resp.email ?: email}"; null } else resp
                    }
                    "verify" -> {
                        val resp = App.api.verifyCode(EmailVerifyRequest(email.trim(), code.trim()))
                        if (resp.user == null || resp.token == null) { emsg = "Código incorrecto o vencido"; null } else resp
                    }
                    "forgot" -> { App.api.forgot(ForgotRequest(email.trim())); authMode = "reset"; emsg = "Si la cuenta existe, te enviamos un código."; null }
                    "reset" -> {
                        val resp = App.api.resetPassword(ResetRequest(email.trim(), code.trim(), password))
                        if (resp.user == null || resp.token == null) { emsg = "Código incorrecto o vencido"; null } else resp
                    }
                    else -> null
                }
                if (r != null && r.user != null && r.token != null) {
                    persistCreds()
                    onEmailAuth(AuthResponse(r.user, r.token))
                }
            } catch (e: Exception) {
                emsg = authError(e)
            } finally { ebusy = false }
        }
    }

}
