/*
 * Serializable vehicle fields, each defaulted so that absent keys decode without error.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * colorBolita uses the serial name color_bolita; tipo defaults to auto.
 */
@Serializable
data class VehiculoBody(
    val tipo: String = "auto",
    val nombre: String? = null,
    val apodo: String? = null,
    val numero: String? = null,
    val placas: String? = null,
    val patrocinador: String? = null,
    @SerialName("color_bolita") val colorBolita: String? = null,
)
