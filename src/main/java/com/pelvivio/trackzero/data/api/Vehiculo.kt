/*
 * Models a vehicle for kotlinx.serialization; every property has a default, so decoding accepts
 * missing keys.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * colorBolita and fotoUrl use snake_case keys; a missing color key gets the default, while an
 * explicit null stays null.
 */
@Serializable
data class Vehiculo(
    val id: Long = 0,
    val tipo: String = "auto",
    val nombre: String? = null,
    val apodo: String? = null,
    val numero: String? = null,
    val placas: String? = null,
    val patrocinador: String? = null,
    @SerialName("color_bolita") val colorBolita: String? = "#1BE6C8",
    @SerialName("foto_url") val fotoUrl: String? = null,
)
