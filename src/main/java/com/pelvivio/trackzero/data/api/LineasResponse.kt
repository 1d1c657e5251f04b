/*
 * Serializable wrapper holding a list of LineaDto values under the field lineas.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable data class LineasResponse(val lineas: List<LineaDto>)
