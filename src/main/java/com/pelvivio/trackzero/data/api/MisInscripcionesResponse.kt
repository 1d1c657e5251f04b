/*
 * Decodes a response into inscripciones, which fall back to an empty list when the field is
 * absent.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MisInscripcionesResponse(
    val inscripciones: List<Inscripcion> = emptyList(),
)
