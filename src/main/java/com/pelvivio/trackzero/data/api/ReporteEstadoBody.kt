/*
 * Serializable body with a single estado field, which defaults to "resuelto" when not given.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReporteEstadoBody(val estado: String = "resuelto")
