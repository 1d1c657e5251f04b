/*
 * Deletes the user with id uid through App.api, puts a success or error text into msg, then clears
 * deleteFor and calls loadUsers with the shared state.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.AdminUser

internal suspend fun deleteUserAction(
    uid: Long,
    msg: MutableState<String?>,
    deleteFor: MutableState<AdminUser?>,
    loading: MutableState<Boolean>,
    query: MutableState<String>,
    users: MutableState<List<AdminUser>>,
) {
    try {
        App.api.deleteUser(uid); msg.value = "Usuario borrado"
    } catch (e: Throwable) { msg.value = "Error: ${e.message}" }
    // Runs after success and failure alike, so the list reloads either way.
    deleteFor.value = null; loadUsers(loading, query, users, msg)
}
