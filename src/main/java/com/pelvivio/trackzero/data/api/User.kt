package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── User model (server API response) ─────────────────────────────────────────

@Serializable
data class User(
    val id:               Long,
    val email:            String,
    val nombre:           String? = null,
    val apodo:            String? = null,
    val telefono:         String? = null,
    val ciudad:           String? = null,
    val estado:           String? = null,
    val pais:             String? = null,
    val rol:              String  = "usuario",
    val idioma:           String  = "es",
    val unidades:         String  = "kmh",
    @SerialName("foto_url")          val fotoUrl:            String? = null,
    @SerialName("ubicacion_permiso") val ubicacionPermiso:   Int = 0,
    @SerialName("email_verified")    val emailVerified:      Int = 0,
    @SerialName("device_id_actual")  val deviceIdActual:     String? = null,
)
