/*
 * A no-argument callback that stores its event in borrarFor, marking it as the one pending
 * deletion.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.data.api.MisEvento

internal class SeleccionarBorrarAction(
        private val evento: MisEvento,
        private val borrarFor: MutableState<MisEvento?>
) : Function0<Unit> {
  override fun invoke() {
    setBorrarFor(borrarFor, evento)
  }
}
