/*
 * Wraps one AutodromoDetail under the JSON key "autodromo" for kotlinx.serialization decoding.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AutodromoDetailResponse(val autodromo: AutodromoDetail)
