/*
 * Request body that sends one payment intent id under the JSON key payment_intent_id.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TestConfirmReq(@SerialName("payment_intent_id") val paymentIntentId: String)
