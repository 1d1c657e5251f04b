/*
 * Decodes a JSON reply, mapping its reporte_id field to the Long reporteId property.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CrearReporteResponse(
    @SerialName("reporte_id") val reporteId: Long,
)
