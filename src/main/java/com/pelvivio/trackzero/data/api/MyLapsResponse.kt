/*
 * Wraps a list of laps and an optional BestLap; missing keys decode as an empty list and null.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MyLapsResponse(
    val vueltas: List<MyLap> = emptyList(),
    val best: BestLap? = null
)
