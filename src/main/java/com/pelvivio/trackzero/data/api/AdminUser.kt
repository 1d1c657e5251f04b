/*
 * Holds one user record that kotlinx.serialization decodes, with SerialName mapping snake_case
 * keys to the camelCase properties.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so it is the one key the input must contain; any other missing key
 * takes its default, so rol becomes usuario and modoMecanico becomes none.
 */
@Serializable
data class AdminUser(
    val id: Long,
    val nombre: String? = null,
    val apodo: String? = null,
    val email: String = "",
    val telefono: String? = null,
    val ciudad: String? = null,
    val pais: String? = null,
    val rol: String = "usuario",
    val banned: Int = 0,
    @SerialName("suspendido_hasta") val suspendidoHasta: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val premium: Boolean = false,
    val autos: Int = 0,
    val cursos: Int = 0,
    @SerialName("es_fundador") val esFundador: Boolean = false,
    // none | limited | full
    @SerialName("modo_mecanico") val modoMecanico: String = "none",
    @SerialName("mecanico_dw") val mecanicoDw: Int = 0,
)
