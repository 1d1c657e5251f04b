package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

/** El autódromo recién creado (null si el servidor no lo devuelve). */
@Serializable
data class CreateAutodromoResponse(val ok: Boolean = true, val autodromo: Autodromo? = null)
