package com.pelvivio.trackzero.timing

/**
 * Línea de cruce con punto inicial A y final B. [expectedBearingDeg] (grados)
 * es el rumbo ESPERADO al cruzar la línea en el sentido correcto; opcional.
 */
data class Gate(
    val index: Int,
    val type: GateType,
    val a: LatLon,
    val b: LatLon,
    val expectedBearingDeg: Double? = null,
)
