/*
 * A one-argument callback that writes each received string into msg through setMsg.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState

internal class MensajeSetter(
        private val msg: MutableState<String?>
) : Function1<String, Unit> {
  override fun invoke(it: String) {
    setMsg(msg, it)
  }
}
