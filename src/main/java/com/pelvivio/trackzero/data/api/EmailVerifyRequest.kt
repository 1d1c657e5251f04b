/*
 * Serializable body that pairs an email address with the code used to verify it.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EmailVerifyRequest(val email: String, val code: String)
