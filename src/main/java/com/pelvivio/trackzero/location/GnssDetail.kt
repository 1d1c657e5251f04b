/*
 * Immutable value holding satellite counts, signal figures, dilution-of-precision values and
 * identifiers of used satellites.
 */
package com.pelvivio.trackzero.location

data class GnssDetail(
    val satsUsed: Int,
    val satsSeen: Int,
    val avgCn0: Double,
    val l5Count: Int,
    val constUsed: String,
    val hdop: Float,
    val pdop: Float,
    val usedSvids: Set<String>,
)
