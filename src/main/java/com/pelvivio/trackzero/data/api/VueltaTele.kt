/*
 * Describes one lap record for kotlinx.serialization, mapping snake_case JSON keys to properties
 * and keeping GPS track and sensor data as raw JSON strings.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so it must be present; any other missing key decodes as zero, null or
 * an empty list.
 */
@Serializable
data class VueltaTele(
    val id: Long,
    @SerialName("tiempo_ms") val tiempoMs: Long = 0,
    @SerialName("numero_vuelta") val numeroVuelta: Int = 0,
    @SerialName("config_id") val configId: Long? = null,
    @SerialName("autodromo_id") val autodromoId: Long? = null,
    @SerialName("gps_track_json") val gpsTrackJson: String? = null,
    @SerialName("sensores_json") val sensoresJson: String? = null,
    val autodromo: String? = null,
    val config: String? = null,
    val piloto: String? = null,
    val sectores: List<SectorRow> = emptyList()
)
