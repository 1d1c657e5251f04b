package com.pelvivio.trackzero.telemetry

// Métricas de una curva de una vuelta.
data class CornerMetric(
    /** Número de curva en la vuelta (orden de la pista). */
    val indice: Int,
    // Velocidades en km/h.
    val entrySpeedKmh: Double,
    val brakeSpeedKmh: Double,
    val apexSpeedKmh: Double,
    val exitSpeedKmh: Double,
    // Posición del ápice.
    val apexLat: Double,
    val apexLon: Double,
    val apexDistM: Double,
    // Tiempo dentro de la curva.
    val timeInCornerMs: Long,
    // Frenada: dónde arranca el frenado y cuán fuerte va.
    val brakePointDistM: Double?,
    val brakeLat: Double?,
    val brakeLon: Double?,
    val brakingG: Double,          // desaceleración en g.
    val brakingDistM: Double?,     // distancia de frenado.
    // Trail braking: ¿frena todavía mientras gira?
    val trailBraking: Boolean,
    // Aceleración: punto donde vuelve a dar gas.
    val throttlePointDistM: Double?,
    val throttleLat: Double?,
    val throttleLon: Double?,
    val coastMs: Long,             // tiempo sin freno ni gas.
    // Radio de la curva e inclinación máxima; pueden faltar.
    val radiusM: Double?,
    val maxLeanDeg: Double?,
)
