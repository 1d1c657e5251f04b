/*
 * Serializable wrapper holding one eventoId, encoded under the JSON key evento_id.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventoIdReq(
    @SerialName("evento_id") val eventoId: Long
)
