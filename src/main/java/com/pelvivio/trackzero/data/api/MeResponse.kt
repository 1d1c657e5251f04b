/*
 * Serializable wrapper exposing a single User value under the field user.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(val user: User)
