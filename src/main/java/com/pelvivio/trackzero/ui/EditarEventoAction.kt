/*
 * A no-argument callback that passes the bound event's id to onEditar when invoked.
 */
package com.pelvivio.trackzero.ui

import com.pelvivio.trackzero.data.api.MisEvento

internal class EditarEventoAction(
        private val onEditar: (Long) -> Unit,
        private val evento: MisEvento
) : Function0<Unit> {
  override fun invoke() {
    onEditar(evento.id)
  }
}
