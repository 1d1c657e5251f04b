/*
 * Serializable response holding one optional TicketActivo, which stays null when the payload omits
 * it.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ActivarTicketResp(val activo: TicketActivo? = null)
