/*
 * Wraps setGiftFor as a no-argument click handler bound to one user and the shared gift-target
 * state.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.data.api.AdminUser

internal class SetGiftForAction(
    private val u: AdminUser,
    private val giftFor: MutableState<AdminUser?>
) : () -> Unit {
    override fun invoke() {
        setGiftFor(giftFor, u)
    }
}
