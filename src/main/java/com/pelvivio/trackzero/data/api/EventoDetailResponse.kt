/*
 * Wraps the evento detail under a top-level evento key for decoding.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EventoDetailResponse(val evento: EventoDetail)
