/*
 * Decodes a save response: vuelta_id is required, and best becomes null when absent.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SaveVueltaResponse(
    @SerialName("vuelta_id") val vueltaId: Long,
    val best: BestLap? = null
)
