/*
 * Serializable best time for one sector; neither field has a default, so both must be present in
 * the JSON.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IdealSector(
    val indice: Int,
    @SerialName("mejor_ms") val mejorMs: Long,
)
