package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body de una cortesía de tickets a un usuario. */
@Serializable
data class CortesiaReq(
    @SerialName("user_id") val userId: Long,
    val cantidad: Int = 1,
    val tipo: String = "track_day",
)
