/*
 * Models one registration entry decoded from JSON via kotlinx.serialization.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only inscripcion_id is required; missing keys become null, or 0 for user_id.
 */
@Serializable
data class Inscrito(
    @SerialName("inscripcion_id") val inscripcionId: Long,
    @SerialName("user_id")        val userId: Long = 0,
    @SerialName("categoria_id")   val categoriaId: Long? = null,
    val categoria: String? = null,
    val piloto: String? = null,
    val vehiculo: String? = null,
    val numero: String? = null
)
