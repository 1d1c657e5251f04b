package com.pelvivio.trackzero.telemetry

/** Telemetría de una vuelta: muestras, distancia y métricas. */
data class LapTelemetry(
  val lapTimeMs: Long,
  val samples: List<TeleSample>,
  val distanceM: Double,
  val cumDistanceM: List<Double>,   // distancia acumulada a cada muestra
  val maxSpeedKmh: Double,
  val minSpeedKmh: Double,
  val avgSpeedKmh: Double,
  val maxBrakeG: Double,            // frenada máxima (g)
  val maxAccelG: Double,            // aceleración máxima (g)
  val maxLatG: Double,              // g lateral máxima
  val maxLeanDeg: Double?,          // ángulo de lean máximo (deg)
  val elevationGainM: Double?,
  val elevationMinM: Double?,
  val elevationMaxM: Double?,
  val coastPct: Double,             // % del tiempo en "coast"
  val smoothness: Double,
  val corners: List<CornerMetric>,
  val straights: List<StraightMetric>,
  val sectorTimesMs: List<Long>,    // duración de cada sector
  val caps: GpsCaps?,               // capacidades GPS
  // Por vehículo:
  val vehMaxLatG: Double,
  val vehBrakingDistM: Double?,     // distancia estimada de frenado
  val vehTerminalKmh: Double,       // velocidad terminal estimada
  // Barras de esfuerzo (%):
  val fullThrottlePct: Double = 0.0,
  val brakingPct: Double = 0.0,
  val sectorAvgKmh: List<Double> = emptyList(),
  // Despegue 0-100 km/h (ms) y mejor segmento de aceleración.
  val accel0to100Ms: Long? = null,
  val bestAccelSegment: Double? = null,
) {
  /**
   * True when either lateral or braking g exceeds 0.05; maxAccelG is ignored. Example: maxLatG
   * 0.04 with maxBrakeG 0.06 gives true.
   */
  val hasSensors: Boolean get() = maxLatG > 0.05 || maxBrakeG > 0.05
  /**
   * Only null means no lean, so a 0.0 maximum still counts as present.
   */
  val hasLean: Boolean get() = maxLeanDeg != null
  /**
   * Needs both min and max; elevationGainM alone does not count.
   */
  val hasElevation: Boolean get() = elevationMaxM != null && elevationMinM != null
}
