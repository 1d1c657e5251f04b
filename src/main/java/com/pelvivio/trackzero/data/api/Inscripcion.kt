/*
 * Holds one Inscripcion record for kotlinx.serialization; only id is required, and missing fields
 * decode to null.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized key evento_id maps to eventoId.
 */
@Serializable
data class Inscripcion(
    val id: Long,
    @SerialName("evento_id") val eventoId: Long? = null,
    val evento: String? = null,
    val categoria: String? = null,
    val vehiculo: String? = null,
    val numero: String? = null,
    val estado: String? = null
)
