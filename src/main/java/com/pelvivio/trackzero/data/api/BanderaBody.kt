/*
 * Serializable body with a required tipo and an optional targetUserId, serialized under the name
 * target_user_id.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BanderaBody(
    val tipo: String,
    @SerialName("target_user_id") val targetUserId: Long? = null
)
