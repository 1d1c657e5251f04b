/*
 * Serializable reply with a sent flag and optional reason text.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as sent=false and reason=null.
 */
@Serializable
data class AvisoResponse(
    val sent: Boolean = false,
    val reason: String? = null,
)
