package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

/** Pide el código para restablecer la contraseña. */
@Serializable
data class ForgotRequest(val email: String)
