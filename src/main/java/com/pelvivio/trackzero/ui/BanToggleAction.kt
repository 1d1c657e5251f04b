/*
 * Toggles a user's ban from a click: invoke launches a coroutine in the given scope that sends the
 * negated flag to the API, then posts a message and reloads the list through the shared states.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.AdminUser
import com.pelvivio.trackzero.data.api.BanReq
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BanToggleAction(
    private val scope: CoroutineScope,
    private val user: AdminUser,
    private val banned: Boolean,
    private val msg: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val users: MutableState<List<AdminUser>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                App.api.banUser(user.id, BanReq(!banned))
                // The name falls back to email when nombre is null, and the word follows the new
                // state, so banned=false reports "baneado".
                setMsg(msg, (user.nombre ?: user.email) + ": " + if (!banned) "baneado" else "desbaneado")
                loadUsers(loading, query, users, msg)
            } catch (e: Throwable) {
                setMsg(msg, "Error: " + e.message)
            }
        }
    }
}
