/*
 * Serializable used-ticket record; JSON key fecha_validez fills fechaValidez, and a missing tipo
 * defaults to track_day.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class TicketUsado(
    val id: Long,
    @SerialName("fecha_validez") val fechaValidez: String? = null,
    val tipo: String = "track_day"
)
