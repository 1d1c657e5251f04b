/*
 * Request body whose categoriaId is written under the JSON key categoria_id.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MoverCatReq(@SerialName("categoria_id") val categoriaId: Long)
