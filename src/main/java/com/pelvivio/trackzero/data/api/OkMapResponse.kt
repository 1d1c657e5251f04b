/*
 * Serializable reply whose JSON bandera_id maps to banderaId (null when missing) and whose ok
 * defaults to true.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OkMapResponse(
    @SerialName("bandera_id") val banderaId: Long? = null,
    val ok: Boolean = true,
)
