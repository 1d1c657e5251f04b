package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Clasificación ─────────────────────────────────────────────────────────────

@Serializable
data class ClasifRow(
    val piloto: String? = null,
    @SerialName("mejor_ms")   val mejorMs: Long?  = null,
    val vueltas: Int = 0
)
