package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

/** Respuesta de la confirmación de tickets. */
@Serializable
data class ConfirmarTicketsResp(
    val credited: Boolean = false,
    val tickets: Int = 0,
)
