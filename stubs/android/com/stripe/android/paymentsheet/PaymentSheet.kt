// Stand-in de facturación (Stripe no corre aquí): la hoja no cobra nada y responde "cancelado";
// solo la llamada propia de una prueba (PaymentSheet.completeNextForTest) la hace completar.
package com.stripe.android.paymentsheet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

class PaymentSheet(private val callback: (PaymentSheetResult) -> Unit) {
    data class Configuration(val merchantDisplayName: String)

    fun presentWithPaymentIntent(paymentIntentClientSecret: String, configuration: Configuration? = null) {
        val r = nextResult ?: PaymentSheetResult.Canceled
        nextResult = null
        callback(r)
    }

    companion object {
        @Volatile private var nextResult: PaymentSheetResult? = null

        /** Solo para pruebas: la próxima hoja responde Completed. */
        fun completeNextForTest() { nextResult = PaymentSheetResult.Completed }
    }
}

sealed class PaymentSheetResult {
    data object Completed : PaymentSheetResult()
    data object Canceled : PaymentSheetResult()
    data class Failed(val error: Throwable) : PaymentSheetResult()
}

@Composable
fun rememberPaymentSheet(paymentResultCallback: (PaymentSheetResult) -> Unit): PaymentSheet {
    val cb = rememberUpdatedState(paymentResultCallback)
    return remember { PaymentSheet { cb.value(it) } }
}
