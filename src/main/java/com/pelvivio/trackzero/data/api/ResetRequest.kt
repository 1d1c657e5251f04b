/*
 * Serializable record that carries an email, a code and a password together.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ResetRequest(
    val email: String,
    val code: String,
    val password: String,
)
