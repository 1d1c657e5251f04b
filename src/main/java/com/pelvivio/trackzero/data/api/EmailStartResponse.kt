/*
 * Serializable response with two flags, sent and delivered, each false when absent from the JSON.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EmailStartResponse(
    val sent: Boolean = false,
    val delivered: Boolean = false,
)
