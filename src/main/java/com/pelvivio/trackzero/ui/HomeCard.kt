package com.pelvivio.trackzero.ui

/** Una tarjeta de la portada. */
data class HomeCard(
    val icon: String, val nm: String, val ds: String,
    val onClick: () -> Unit, val live: Boolean = false,
)
