package com.pelvivio.trackzero.ui

/** Una tarjeta de la portada. */
data class HomeCard(
    val icon: String, val title: String, val subtitle: String,
    val onClick: () -> Unit, val live: Boolean = false,
)
