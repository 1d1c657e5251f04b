package com.pelvivio.trackzero.domain.model

/**
 * Each flag is independent; requested can be true while accepted is false.
 */
data class AgpsStatus(
    val requested: Boolean,   // la app pidio assistance al sistema
    val accepted: Boolean,    // el SO acepto inyectarla
    val supported: Boolean,   // chip GNSS con assistance
    val online: Boolean,
)
