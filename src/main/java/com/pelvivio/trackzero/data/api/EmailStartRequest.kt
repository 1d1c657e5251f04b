/*
 * Serializable request body that carries only the email address to start with.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EmailStartRequest(val email: String)
