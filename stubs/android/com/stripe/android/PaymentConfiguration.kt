// Stand-in de facturación (Stripe no corre aquí): solo guarda la clave publicable que se le da.
package com.stripe.android

import android.content.Context

class PaymentConfiguration private constructor(val publishableKey: String) {
    companion object {
        @Volatile private var current: PaymentConfiguration? = null

        fun init(context: Context, publishableKey: String) { current = PaymentConfiguration(publishableKey) }

        fun getInstance(context: Context): PaymentConfiguration =
            current ?: throw IllegalStateException("PaymentConfiguration no inicializado")
    }
}
