package com.pelvivio.trackzero.ui

import androidx.compose.runtime.DisposableEffectResult
import com.pelvivio.trackzero.live.LiveClient

/** Al desecharse el efecto, cierra la sesión en vivo y desconecta el cliente. */
class RaceScreenDisposeLive(private val live: LiveClient) : DisposableEffectResult {
    override fun dispose() {
        // The close message goes out first, while the client is still connected.
        live.sendCerrar()
        live.disconnect()
    }
}
