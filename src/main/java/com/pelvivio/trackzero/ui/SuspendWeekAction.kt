/*
 * Suspends a user for one week from a click: invoke builds the end time, then launches a coroutine
 * that sends it to the API, posts a message and reloads the list through the shared states.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.AdminUser
import com.pelvivio.trackzero.data.api.SuspendReq
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SuspendWeekAction(
    private val scope: CoroutineScope,
    private val user: AdminUser,
    private val msg: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val users: MutableState<List<AdminUser>>
) : () -> Unit {
    override fun invoke() {
        // Suspension ends seven days from now
        val hasta = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .format(Date(System.currentTimeMillis() + 7L * 24 * 3_600_000))
        scope.launch {
            try {
                App.api.suspendUser(user.id, SuspendReq(hasta))
                setMsg(msg, "Suspendido 7 días")
                loadUsers(loading, query, users, msg)
            } catch (e: Throwable) {
                setMsg(msg, "Error: " + e.message)
            }
        }
    }
}
