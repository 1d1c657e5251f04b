/*
 * Keeps a user, every screen and logout callback, and the four Int values changed, changed1,
 * changed2 and defaults as read-only properties. Invoking it as a (Composer, Int) -> Unit function
 * passes all of them, along with the composer and flags, to userScreenRestart. Each call uses the
 * values captured when the object was built; only the composer and flags come from the caller.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.Composer
import com.pelvivio.trackzero.data.api.User

// Reinicia la composición con los argumentos capturados.
class UserScreenRestartLambda(
    val user: User,
    val onPerfil: () -> Unit,
    val onGarage: () -> Unit,
    val onJoin: () -> Unit,
    val onPases: () -> Unit,
    val onTickets: () -> Unit,
    val onEntrenar: () -> Unit,
    val onEnVivo: () -> Unit,
    val onRanking: () -> Unit,
    val onCrearPista: () -> Unit,
    val onEditor: () -> Unit,
    val onMisEventos: () -> Unit,
    val onCrearEvento: () -> Unit,
    val onControlCarrera: () -> Unit,
    val onDiosPanel: () -> Unit,
    val onRevisionVueltas: () -> Unit,
    val onLogout: () -> Unit,
    val onHistorial: () -> Unit,
    val onEventos: () -> Unit,
    val onRetos: () -> Unit,
    val onNotificaciones: () -> Unit,
    val onIngresos: () -> Unit,
    val onReportes: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {

    /**
     * The composer and flags are the only inputs supplied per call; everything else is the stored
     * properties.
     */
    override fun invoke(composer: Composer, flags: Int) {
        // The properties go in the same order as userScreenRestart's parameters, followed by
        // composer and flags, so adding or reordering a callback means changing both lists
        // together.
        return userScreenRestart(user, onPerfil, onGarage, onJoin, onPases, onTickets, onEntrenar, onEnVivo,
            onRanking, onCrearPista, onEditor, onMisEventos, onCrearEvento, onControlCarrera, onDiosPanel, onRevisionVueltas, onLogout,
            onHistorial, onEventos, onRetos, onNotificaciones, onIngresos, onReportes, changed, changed1, changed2,
            defaults, composer, flags)
    }
}
