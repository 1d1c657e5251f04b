/*
 * Keeps the values and callbacks of one FormScreen call, plus the four Int values changed,
 * changed1, changed2 and defaults, as read-only properties. Invoking it as a (Composer, Int) ->
 * Unit function hands all of them, along with the composer and flags, to formScreenRestart, which
 * calls FormScreen again. Every call therefore passes the values that were captured when the
 * object was built.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.Composer

// Reinicia la composición con los argumentos capturados.
class FormScreenRestartLambda(
    val email: String,
    val onEmailChange: (String) -> Unit,
    val password: String,
    val onPasswordChange: (String) -> Unit,
    val code: String,
    val onCodeChange: (String) -> Unit,
    val rememberCreds: Boolean,
    val onRememberCredsChange: (Boolean) -> Unit,
    val nombre: String,
    val onNombreChange: (String) -> Unit,
    val telefono: String,
    val onTelefonoChange: (String) -> Unit,
    val ciudad: String,
    val onCiudadChange: (String) -> Unit,
    val estado: String,
    val onEstadoChange: (String) -> Unit,
    val pais: String,
    val onPaisChange: (String) -> Unit,
    val mode: String,
    val onModeChange: (String) -> Unit,
    val enabled: Boolean,
    val label: String,
    val onClick: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {

    /**
     * The composer and flags come from the caller on each call; they are the only inputs that can
     * differ between calls.
     */
    override fun invoke(composer: Composer, flags: Int) {
        // Passes the properties in the same order as formScreenRestart's parameters, followed by
        // composer and flags; the order must match whenever either list changes.
        return formScreenRestart(email, onEmailChange, password, onPasswordChange, code, onCodeChange, rememberCreds,
            onRememberCredsChange, nombre, onNombreChange, telefono, onTelefonoChange, ciudad, onCiudadChange, estado,
            onEstadoChange, pais, onPaisChange, mode, onModeChange, enabled, label, onClick, changed,
            changed1, changed2, defaults, composer, flags)
    }
}
