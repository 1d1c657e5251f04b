package com.pelvivio.trackzero.timing

import com.pelvivio.trackzero.data.api.ConfigDto

object TimingConfigBuilder {

    /**
     * Mapea la config del servidor a gates. La línea META es la primera de tipo 'meta'; los
     * sectores se toman por 'orden'. El rumbo esperado de cada gate sale del rumbo_grados.
     */
    fun fromConfig(config: ConfigDto): TimingConfig? {
        // Without a 'meta' line there is no timing config.
        val meta = config.lineas.firstOrNull { it.tipo == "meta" } ?: return null
        val gates = mutableListOf<Gate>()
        gates.add(
            Gate(
                index = 0, type = GateType.META,
                a = LatLon(meta.aLat, meta.aLon), b = LatLon(meta.bLat, meta.bLon),
                expectedBearingDeg = meta.rumboGrados
            )
        )
        // Sectors get indices 1..n from their sorted 'orden', whatever its values. META is always
        // index 0.
        config.lineas.filter { it.tipo == "sector" }.sortedBy { it.orden }
            .forEachIndexed { i, l ->
                gates.add(
                    Gate(
                        index = i + 1, type = GateType.SECTOR,
                        a = LatLon(l.aLat, l.aLon), b = LatLon(l.bLat, l.bLon),
                        expectedBearingDeg = l.rumboGrados
                    )
                )
            }
        // All thresholds keep their defaults, and invertSense is false.
        return TimingConfig(gates = gates)
    }
}
