/*
 * Decodes a response into pases, which fall back to an empty list when the field is missing.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MisPasesResponse(val pases: List<Pase> = emptyList())
