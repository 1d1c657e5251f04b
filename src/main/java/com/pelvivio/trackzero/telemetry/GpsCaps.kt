package com.pelvivio.trackzero.telemetry

data class GpsCaps(
    /** True si vemos portadora en banda L5 (1.16–1.30 GHz). */
    val dualFrequency: Boolean,
    /** Bandas detectadas en el último estado de satélites. */
    val bands: Set<String>,
    /** Satélites usados en el fix. */
    val satellitesUsed: Int,
) {
    /**
     * label, finePrecision and confidence depend on dualFrequency alone. bands and satellitesUsed
     * never change them.
     */
    val label: String get() =
        if (dualFrequency) "GPS doble frecuencia L5 · alta precisión"
        else "GPS L1 · precisión estándar"

    /** True con GPS de doble frecuencia. */
    val finePrecision: Boolean get() = dualFrequency

    /** Confianza en las métricas según la frecuencia del GPS. */
    val confidence: String get() = if (dualFrequency) "alta" else "aproximada"
}
