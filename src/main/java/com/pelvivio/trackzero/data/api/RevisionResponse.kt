/*
 * Serializable wrapper whose vueltas list of RevisionRow decodes as empty when that key is absent.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RevisionResponse(
    val vueltas: List<RevisionRow> = emptyList(),
)
