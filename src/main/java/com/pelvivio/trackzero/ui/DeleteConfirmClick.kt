/*
 * Click handler that, when invoked, stores its user in the shared deleteFor state, replacing any
 * previous value.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.data.api.AdminUser

internal class DeleteConfirmClick(
    private val u: AdminUser,
    private val deleteFor: MutableState<AdminUser?>,
) : Function0<Unit> {
    override fun invoke() {
        deleteFor.value = u
    }
}
