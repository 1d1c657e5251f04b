/*
 * Lifts a user's suspension from a click: invoke launches a coroutine in the given scope that
 * calls suspendUser for this user, then posts a message and reloads the list through the shared
 * states.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.AdminUser
import com.pelvivio.trackzero.data.api.SuspendReq
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LiftSuspensionAction(
    private val scope: CoroutineScope,
    private val user: AdminUser,
    private val msg: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val users: MutableState<List<AdminUser>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // A null end date removes the suspension
                App.api.suspendUser(user.id, SuspendReq(null))
                setMsg(msg, "Suspensión quitada")
                // The reload runs only after the request succeeds; any Throwable skips it and
                // shows the error text instead.
                loadUsers(loading, query, users, msg)
            } catch (e: Throwable) {
                setMsg(msg, "Error: " + e.message)
            }
        }
    }
}
