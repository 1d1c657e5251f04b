package com.pelvivio.trackzero.location

/** Datos GNSS adicionales. */
data class GnssExtra(
  /** Velocidad Doppler ponderada en m/s, o null. */
  val dopplerWeightedMps: Double?,
  /** Estimación de multipath en metros, o null. */
  val multipathM: Double?,
  val satsUsed: Int,
  val constellations: Int,
  val avgCn0: Double,
  /** Calidad global de la señal GNSS. */
  val quality: Double,
)
