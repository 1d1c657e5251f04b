/*
 * Reply to a ticket purchase: payment intent id, client secret, publishable key and amount, each
 * null when the server leaves it out.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ComprarTicketsResp(
    @SerialName("payment_intent_id") val paymentIntentId: String? = null,
    @SerialName("client_secret") val clientSecret: String? = null,
    @SerialName("publishable_key") val publishableKey: String? = null,
    val amount: Int? = null,
)
