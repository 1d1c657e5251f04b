/*
 * Serializable request body carrying three optional values, each sent and read under its own
 * snake_case JSON key.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActivarTicketReq(
    @SerialName("autodromo_id") val autodromoId: Long? = null,
    @SerialName("carrera_nip") val carreraNip: String? = null,
    @SerialName("device_id") val deviceId: String? = null,
)
