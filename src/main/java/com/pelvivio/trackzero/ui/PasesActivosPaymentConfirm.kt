/*
 * Confirms the pending payment id through a backend call, then clears the test flag, sets a done
 * message and reloads tickets into data.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.ConfirmarTicketsReq
import com.pelvivio.trackzero.data.api.TestConfirmReq
import com.pelvivio.trackzero.data.api.TicketsResponse

/** Confirma el PaymentIntent pendiente por backend y recarga tickets. */
suspend fun pasesActivosPaymentConfirm(
    pendingPI: MutableState<String?>,
    pendingIsTest: MutableState<Boolean>,
    msg: MutableState<String>,
    data: MutableState<TicketsResponse?>
) {
    // When the id is null no call is made, and runCatching swallows any call failure, so the steps
    // below run either way.
    pendingPI.value?.let { pi ->
        runCatching {
            if (pendingIsTest.value) App.api.testConfirm(TestConfirmReq(pi))
            else App.api.confirmarTickets(ConfirmarTicketsReq(pi))
        }
    }
    pendingIsTest.value = false
    msg.value = "✓ Pago completado"
    pasesActivosScreenReload(data)
}
