/*
 * Holds reportes and an abiertos count, which default to empty and zero when absent.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReportesResponse(
    val reportes: List<Reporte> = emptyList(),
    val abiertos: Int = 0,
)
