/*
 * Catalog root: a format number that defaults to 1, plus its track list.
 */
package com.pelvivio.trackzero.data

import kotlinx.serialization.Serializable

@Serializable
data class Cat(
    val v: Int = 1,
    val tracks: List<CatTrack> = emptyList(),
)
