package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.TicketsResponse

/** Recarga el resumen de tickets; si falla se queda el anterior. */
internal suspend fun pasesActivosScreenReload(data: MutableState<TicketsResponse?>) {
    runCatching { data.value = App.api.tickets() }
}
