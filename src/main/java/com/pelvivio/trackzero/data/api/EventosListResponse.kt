/*
 * Event list; a missing eventos field decodes as an empty list.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EventosListResponse(val eventos: List<EventoListItem> = emptyList())
