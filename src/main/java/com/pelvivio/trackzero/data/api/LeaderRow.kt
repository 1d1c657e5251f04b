/*
 * Holds one leaderboard row decoded by kotlinx.serialization; snake_case keys map onto these
 * fields, and any missing key takes its default.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LeaderRow(
    @SerialName("user_id") val userId: Long = 0,
    val piloto: String? = null,
    @SerialName("mejor_ms") val mejorMs: Long? = null,
    val vueltas: Int = 0,
    val vmax: Double? = null,
)
