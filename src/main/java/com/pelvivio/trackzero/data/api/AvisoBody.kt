package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

/** Cuerpo de un aviso. */
@Serializable
data class AvisoBody(
    val titulo: String,
    val cuerpo: String,
    val topic: String = "global",
    val tipo: String = "aviso"
)
