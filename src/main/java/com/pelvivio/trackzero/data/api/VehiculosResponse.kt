/*
 * Serializable wrapper for a vehicle list; a missing vehiculos key decodes as empty.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class VehiculosResponse(
    val vehiculos: List<Vehiculo> = emptyList(),
)
