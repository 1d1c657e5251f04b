/*
 * Carries one record of timing, speed, GPS, sector, sensor and pit data as a kotlinx.serialization
 * class whose JSON keys come from the SerialName values.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the first four fields are required. Unless the Json instance enables encodeDefaults, a
 * field left at its default (null, true, false, 0 or an empty list) is omitted from the output.
 */
@Serializable
data class VueltaRequest(
    @SerialName("autodromo_id") val autodromoId: Long,
    @SerialName("config_id")    val configId: Long,
    @SerialName("tiempo_ms")    val tiempoMs: Long,
    @SerialName("numero_vuelta") val numeroVuelta: Int,
    @SerialName("t_cruce_inicio_ms") val tCruceInicioMs: Long? = null,
    @SerialName("t_cruce_fin_ms")    val tCruceFinMs: Long? = null,
    @SerialName("vel_max_kmh")  val velMaxKmh: Double? = null,
    @SerialName("vel_min_kmh")  val velMinKmh: Double? = null,
    @SerialName("vel_prom_kmh") val velPromKmh: Double? = null,
    @SerialName("gps_track_json") val gpsTrackJson: String? = null,
    val sectores: List<SectorReq> = emptyList(),
    @SerialName("sensores_json") val sensoresJson: String? = null,
    val valida: Boolean = true,
    @SerialName("motivo_invalida") val motivoInvalida: String? = null,
    @SerialName("tiene_pits") val tienePits: Boolean = false,
    @SerialName("tiempo_pits_ms") val tiempoPitsMs: Long = 0L,
)
