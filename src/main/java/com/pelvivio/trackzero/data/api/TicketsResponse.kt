/*
 * Ticket summary model in which every field has a default, so absent JSON keys become zero, null
 * or empty lists.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable data class TicketsResponse(
    val disponibles: Int = 0,
    val activo: TicketActivo? = null,
    val usados: List<TicketUsado> = emptyList(),
    val reservas: List<Long> = emptyList()
)
