/*
 * Serializes as a JSON object whose lineas key holds an array of LineaDto objects.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LineasRequest(
    val lineas: List<LineaDto>
)
