/*
 * Serializable per-day record whose fields all have defaults, so absent keys still decode.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class IngDia(
    val fecha: String? = null,
    val centavos: Long = 0L,
    val pases: Int = 0,
)
