package com.pelvivio.trackzero.ui

import androidx.compose.runtime.DisposableEffectResult

/** Al desecharse el efecto, para el controlador de la carrera. */
class RaceScreenDisposeController(private val controller: RaceController) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or restarts, stopping the controller.
        controller.stop()
    }
}
