/*
 * Request body holding three ids, written out under snake_case JSON keys.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so all three must be supplied.
 */
@Serializable
data class PaseValidarRequest(
    @SerialName("inscripcion_id") val inscripcionId: Long,
    @SerialName("evento_dia_id") val eventoDiaId: Long,
    @SerialName("device_id") val deviceId: String,
)
