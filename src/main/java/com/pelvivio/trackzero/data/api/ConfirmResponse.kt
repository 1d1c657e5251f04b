/*
 * Decodes a confirmation reply; an absent pagado reads as false and an absent status as null.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmResponse(
    val pagado: Boolean = false,
    val status: String? = null
)
