package com.pelvivio.trackzero.ui

import androidx.compose.runtime.DisposableEffectResult
import com.pelvivio.trackzero.diag.TzLog

/** Al desecharse el efecto, cierra el log de la carrera. */
class RaceScreenDisposeTzLog : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or restarts, ending the race log.
        TzLog.endRace()
    }
}
