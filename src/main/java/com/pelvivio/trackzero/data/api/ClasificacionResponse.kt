/*
 * Classification rows; a missing rows field decodes as empty.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ClasificacionResponse(val rows: List<ClasifRow> = emptyList())
