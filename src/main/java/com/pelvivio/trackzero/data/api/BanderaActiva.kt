package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id and tipo have no defaults, so decoding fails when either is absent.
 */
@Serializable
data class BanderaActiva(
    val id: Long,
    val tipo: String,
    /** Usuario al que apunta la bandera; null si no apunta a ninguno. */
    @SerialName("target_user_id") val targetUserId: Long? = null,
)
