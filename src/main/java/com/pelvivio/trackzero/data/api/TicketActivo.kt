/*
 * Serializable model of an active ticket whose multi-word JSON keys are snake_case, with defaults
 * filling any field the payload leaves out.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it; a missing estado becomes "activado", tipo
 * "track_day", cortesia false.
 */
@Serializable
data class TicketActivo(
    val id: Long,
    val estado: String = "activado",
    val tipo: String = "track_day",
    @SerialName("fecha_validez") val fechaValidez: String? = null,
    val timezone: String? = null,
    @SerialName("activado_at") val activadoAt: String? = null,
    val cortesia: Boolean = false,
    // Instantes en epoch-ms; nullables porque pueden faltar en la respuesta.
    @SerialName("expira_epoch_ms") val expiraEpochMs: Long? = null,
    @SerialName("server_now_ms") val serverNowMs: Long? = null,
)
