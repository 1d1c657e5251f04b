/*
 * Decodes an auth payload in which user and token are required, while the expires_at key may be
 * missing and then defaults to null.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val user: User,
    val token: String,
    @SerialName("expires_at") val expiresAt: String? = null
)
