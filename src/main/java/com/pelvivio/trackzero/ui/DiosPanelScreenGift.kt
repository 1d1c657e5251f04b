/*
 * Sends n passes of the type held in tipo to the user through App.api, reports the outcome in msg
 * and clears giftFor.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.AdminUser
import com.pelvivio.trackzero.data.api.CortesiaReq

internal suspend fun giftPases(user: AdminUser, n: Int, tipo: MutableState<String>, msg: MutableState<String?>, giftFor: MutableState<AdminUser?>) {
    try {
        App.api.regalarPases(CortesiaReq(user.id, n, tipo.value))
        // Names the user by email when nombre is null.
        msg.value = "🎁 $n pase(s) regalados a ${user.nombre ?: user.email}"
    } catch (e: Throwable) { msg.value = "Error: ${e.message}" }
    // Cleared after failure too, not only on success.
    giftFor.value = null
}
