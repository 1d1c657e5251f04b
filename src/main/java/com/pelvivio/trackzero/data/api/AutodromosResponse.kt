package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

/** Respuesta — contenedor de autodromos[] + aqui. */
@Serializable
data class AutodromosResponse(
    val autodromos: List<Autodromo> = emptyList(),
    val aqui: Autodromo? = null
)
