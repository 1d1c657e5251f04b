package com.pelvivio.trackzero.ui

import androidx.compose.runtime.Composer
import com.pelvivio.trackzero.data.api.User

// Reinicia la composición con los argumentos capturados.
class UserScreenRestartLambda(
    val user: User,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val onAction4: () -> Unit,
    val onAction5: () -> Unit,
    val onAction6: () -> Unit,
    val onAction7: () -> Unit,
    val onAction8: () -> Unit,
    val onAction9: () -> Unit,
    val onAction10: () -> Unit,
    val onAction11: () -> Unit,
    val onAction12: () -> Unit,
    val onAction13: () -> Unit,
    val onAction14: () -> Unit,
    val onAction15: () -> Unit,
    val onAction16: () -> Unit,
    val onAction17: () -> Unit,
    val onAction18: () -> Unit,
    val onAction19: () -> Unit,
    val onAction20: () -> Unit,
    val onAction21: () -> Unit,
    val onAction22: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, flags: Int) {
        return userScreenRestart(user, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7,
            onAction8, onAction9, onAction10, onAction11, onAction12, onAction13, onAction14, onAction15, onAction16,
            onAction17, onAction18, onAction19, onAction20, onAction21, onAction22, changed, changed1, changed2,
            defaults, composer, flags)
    }
}
