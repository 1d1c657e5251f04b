/*
 * A report record that kotlinx.serialization decodes from and encodes to JSON, mapping snake_case
 * keys to camelCase properties with @SerialName.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, autodromoId and userId lack defaults, so decoding JSON without any of them fails, while
 * other absent keys fall back to defaults such as tipo "otro", estado "abierto" or null.
 */
@Serializable
data class Reporte(
    val id: Long,
    @SerialName("autodromo_id") val autodromoId: Long,
    @SerialName("config_id") val configId: Long? = null,
    @SerialName("user_id") val userId: Long,
    val tipo: String = "otro",
    val descripcion: String = "",
    val lat: Double? = null,
    val lon: Double? = null,
    val estado: String = "abierto",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("resolved_at") val resolvedAt: String? = null,
    @SerialName("autodromo_nombre") val autodromoNombre: String? = null,
    @SerialName("user_email") val userEmail: String? = null,
    @SerialName("user_nombre") val userNombre: String? = null,
)
