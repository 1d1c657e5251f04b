/*
 * Every field has a default, so a payload carrying only verification_required and email still
 * decodes, leaving user and token null.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthResult(
    val user: User? = null,
    val token: String? = null,
    @SerialName("verification_required") val verificationRequired: Boolean = false,
    val email: String? = null
)
