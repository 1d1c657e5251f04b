/*
 * Carries one Boolean, serialized by kotlinx.serialization under the key valida.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ValidaBody(val valida: Boolean)
