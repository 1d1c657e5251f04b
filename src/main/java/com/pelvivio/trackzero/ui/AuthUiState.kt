package com.pelvivio.trackzero.ui

import com.pelvivio.trackzero.data.api.User

/** Estado de autenticación para la UI. */
sealed interface AuthUiState {
    data object Loading : AuthUiState
    /**
     * A null error means logged out with no failure to show.
     */
    data class LoggedOut(val error: String? = null) : AuthUiState
    data class LoggedIn(val user: User) : AuthUiState
}
