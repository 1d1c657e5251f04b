/*
 * Serializable response wrapper whose single required field, evento, holds an EventoNip value.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EventoByNipResp(
    val evento: EventoNip
)
