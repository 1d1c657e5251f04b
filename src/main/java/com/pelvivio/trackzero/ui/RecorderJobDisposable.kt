/*
 * Lets disposal of a Compose effect cancel a coroutine job, which may be null.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job

class RecorderJobDisposable(private val job: Job?) : DisposableEffectResult {
    override fun dispose() {
        job?.cancel()
    }
}
