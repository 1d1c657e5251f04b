/*
 * Models a pase reply read from snake_case JSON: a free flag plus optional payment fields.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a body that omits any key still decodes.
 */
@Serializable
data class PaseIntentResponse(
    val free: Boolean = false,
    @SerialName("pase_id") val paseId: Long? = null,
    @SerialName("payment_intent_id") val paymentIntentId: String? = null,
    @SerialName("client_secret") val clientSecret: String? = null,
    @SerialName("publishable_key") val publishableKey: String? = null,
    val amount: Int? = null,
    val currency: String? = null,
)
