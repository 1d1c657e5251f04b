/*
 * Wraps the inscritos JSON array, decoding a missing key as empty.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class InscritosResp(
    val inscritos: List<Inscrito> = emptyList()
)
