/*
 * Holds the serializable data for creating an autodromo: nombre is required, and the other fields
 * are optional, defaulting to null.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateAutodromoRequest(
    val nombre: String,
    val lat: Double? = null,
    val lon: Double? = null,
    val timezone: String? = null,
    val ciudad: String? = null,
    val pais: String? = null,
)
