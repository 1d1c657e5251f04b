package com.pelvivio.trackzero.domain.model

/** Estado de fix de alto nivel. */
data class SatStatus(
    val satellites: Int,
    val total: Int,
    val l5: Boolean,
    val accuracy: Float?,
    val ready: Boolean,
)
