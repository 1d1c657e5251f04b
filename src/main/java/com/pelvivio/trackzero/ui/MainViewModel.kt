/*
 * Drives the sign-in state shown by the UI through one StateFlow of AuthUiState. bootstrap checks
 * a saved session, the Google and email handlers store the returned token and user, and logout
 * clears the account; each path ends in LoggedIn or LoggedOut. The user is cached as JSON in
 * App.account.userJson so a saved session can show its profile before the server answers.
 */
package com.pelvivio.trackzero.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.AuthResponse
import com.pelvivio.trackzero.data.api.GoogleAuthRequest
import com.pelvivio.trackzero.data.api.User
import com.pelvivio.trackzero.diag.TzLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/** Controla el ciclo de sesión: cargar perfil local, validar con el servidor, logout. */
class MainViewModel : ViewModel() {

    /**
     * Starts at Loading so the UI waits until bootstrap or a login sets a final state.
     */
    private val _state = MutableStateFlow<AuthUiState>(AuthUiState.Loading)
    val state: StateFlow<AuthUiState> = _state

    /**
     * Unknown keys in the stored JSON are ignored instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Al abrir la app: si hay token, confirma con el servidor; si falla por red usa el caché. */
    fun bootstrap() {
        viewModelScope.launch {
            // Registra si hay token guardado (solo su longitud, nunca el valor).
            TzLog.info("AUTH", "bootstrap token=" + (App.account.token?.let { "SI(len ${it.length})" } ?: "NO"))
            if (!App.account.isLoggedIn()) {
                _state.value = AuthUiState.LoggedOut(); return@launch
            }
            // Shows the cached profile at once and the server call below replaces it; with no
            // cache the state stays Loading until that call ends.
            cachedUser()?.let { _state.value = AuthUiState.LoggedIn(it) }
            try {
                val user = App.api.me().user
                cache(user); _state.value = AuthUiState.LoggedIn(user)
            } catch (e: Exception) {
                val m = e.message.orEmpty()
                // Only an error message containing "401" or "Sesión inválida" ends the session;
                // other failures keep the cached user if one decodes.
                if (m.contains("401") || m.contains("Sesión inválida")) {
                    App.account.logout(); _state.value = AuthUiState.LoggedOut()
                } else if (cachedUser() == null) {
                    _state.value = AuthUiState.LoggedOut()
                }
            }
        }
    }

    fun onGoogleIdToken(idToken: String) {
        // Set before launching so the UI reacts at once; a failed call ends in LoggedOut carrying
        // the error message.
        _state.value = AuthUiState.Loading
        viewModelScope.launch {
            try {
                val resp = App.api.googleLogin(GoogleAuthRequest(idToken))
                App.account.token = resp.token
                cache(resp.user)
                _state.value = AuthUiState.LoggedIn(resp.user)
            } catch (e: Exception) {
                _state.value = AuthUiState.LoggedOut(e.message)
            }
        }
    }

    fun onGoogleError(msg: String?) { _state.value = AuthUiState.LoggedOut(msg) }

    /** Login/registro por correo (la pantalla ya hizo la llamada) → guarda sesión. */
    fun onEmailAuth(resp: AuthResponse) {
        App.account.token = resp.token
        cache(resp.user)
        TzLog.info("AUTH", "login correo OK · token guardado len=${resp.token.length} · releído=${if (App.account.token != null) "SI" else "NO"}")
        _state.value = AuthUiState.LoggedIn(resp.user)
    }

    fun logout() { App.account.logout(); _state.value = AuthUiState.LoggedOut() }

    private fun cache(user: User) {
        // A failed encode stores null, which clears the cached profile.
        App.account.userJson = runCatching { json.encodeToString(User.serializer(), user) }.getOrNull()
    }
    /**
     * Returns null when nothing is stored or the JSON fails to decode.
     */
    private fun cachedUser() = App.account.userJson?.let {
        runCatching { json.decodeFromString(User.serializer(), it) }.getOrNull()
    }
}
