/*
 * Holds account-registration data for kotlinx serialization; only email, password and nombre have
 * no default values.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * termsVersion is written under the key terms_version; every other key matches its property name.
 */
@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val nombre: String,
    val telefono: String? = null,
    val ciudad:   String? = null,
    val estado:   String? = null,
    val pais:     String? = null,
    val idioma:   String = "es",
    @SerialName("terms_version") val termsVersion: String = "1.0",
)
