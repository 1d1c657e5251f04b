/*
 * Serializable response wrapping a SesionActiva list; a missing sesiones key decodes as an empty
 * list.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SesionesActivasResponse(
    val sesiones: List<SesionActiva> = emptyList(),
)
