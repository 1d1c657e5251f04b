package com.pelvivio.trackzero.timing

import com.pelvivio.trackzero.data.api.AutodromoDetail
import com.pelvivio.trackzero.data.api.ConfigDto
import com.pelvivio.trackzero.data.api.LineaDto
import kotlin.math.cos
import kotlin.math.sin

/**
 * Generación automática de líneas de cruce (meta + sectores) a partir del
 * trazado del circuito, para el modo "Horario".
 * Es una APROXIMACIÓN: la meta se sitúa en el primer punto del trazado y los
 * sectores se reparten en partes iguales del anillo.
 */
object AutoGeometry {

    /** Desplaza [p] una distancia en metros en un rumbo (0=N, 90=E). */
    private fun offset(p: LatLon, distM: Double, bearingDeg: Double): LatLon {
        val br = Math.toRadians(bearingDeg)
        // Flat approximation using the same metres-per-degree constants as Geo; close enough for
        // gate-sized offsets.
        val dLat = (distM * cos(br)) / Geo.M_PER_DEG_LAT
        // Longitude degrees shrink with cos(lat): at latitude 60, 9 m east is about 9/55660 ≈
        // 0.00016°.
        val dLon = (distM * sin(br)) / Geo.mPerDegLon(p.lat)
        return LatLon(p.lat + dLat, p.lon + dLon)
    }

    /**
     * Genera 3 líneas (meta + 2 sectores) de [halfWidthM] metros de media
     * anchura a partir del trazado ([lon, lat]), repartidas en partes iguales.
     */
    fun gates(trazado: List<List<Double>>, halfWidthM: Double = 9.0): List<LineaDto> {
        if (trazado.size < 4) return emptyList()
        val pts = trazado.map { LatLon(it[1], it[0]) }
        // A track whose ends are under 25 m apart is a loop, so its repeated last point is dropped
        // and index 0 gets a distinct predecessor.
        val closed = Geo.distanceM(pts.first(), pts.last()) < 25.0
        val ring = if (closed) pts.dropLast(1) else pts
        val n = ring.size
        if (n < 4) return emptyList()

        fun lineAt(i: Int, tipo: String, orden: Int): LineaDto {
            val c = ring[i]
            // Neighbours wrap around the ring, so the finish line at index 0 uses the last point
            // as its predecessor.
            val prev = ring[(i - 1 + n) % n]
            val next = ring[(i + 1) % n]
            val travel = Geo.bearingDeg(prev, next)
            // A and B sit halfWidthM on either side, across the direction of travel. The default
            // width is 18 m.
            val perp = (travel + 90.0) % 360.0
            val a = offset(c, halfWidthM, perp)
            val b = offset(c, halfWidthM, (perp + 180.0) % 360.0)
            return LineaDto(tipo, orden, a.lat, a.lon, b.lat, b.lon, halfWidthM * 2, travel)
        }
        // meta = primer punto del trazado; sectores en 1/3 y 2/3 del anillo
        return listOf(
            lineAt(0, "meta", 0),
            lineAt(n / 3, "sector", 1),
            lineAt(2 * n / 3, "sector", 2),
        )
    }

    /**
     * Rectángulo aproximado de pits: centrado a 30 m a la izquierda del primer
     * tramo del trazado, de 36 m a lo largo del tramo por 24 m de ancho.
     */
    private fun autoPitsJson(trazado: List<List<Double>>): String? {
        if (trazado.size < 2) return null
        val c = LatLon(trazado[0][1], trazado[0][0])
        val nxt = LatLon(trazado[1][1], trazado[1][0])
        val travel = Geo.bearingDeg(c, nxt)
        // Travel minus 90° points to the left of the first stretch. Adding 360 keeps the modulo
        // non-negative.
        val side = (travel - 90.0 + 360.0) % 360.0
        val center = offset(c, 30.0, side)
        // Corners walk the perimeter in order: front-far, back-far, back-near, front-near. Each is
        // ±18 m along the stretch and ±12 m across it.
        val corners = listOf(
            offset(offset(center, 18.0, travel), 12.0, side),
            offset(offset(center, 18.0, (travel + 180) % 360.0), 12.0, side),
            offset(offset(center, 18.0, (travel + 180) % 360.0), 12.0, (side + 180) % 360.0),
            offset(offset(center, 18.0, travel), 12.0, (side + 180) % 360.0),
        )
        // Esquinas como pares [lon, lat]
        return corners.joinToString(",", prefix = "[", postfix = "]") { "[${it.lon},${it.lat}]" }
    }

    /** true si alguna config ya trae una línea tipo "meta". */
    fun hasMeta(detail: AutodromoDetail) =
        detail.configs.any { c -> c.lineas.any { it.tipo == "meta" } }

    /**
     * Garantiza el modo "Horario": si el autódromo no tiene líneas de meta,
     * devuelve su detalle con una config automática generada del trazado
     * (no-op si ya hay una línea de meta o no se generó nada).
     */
    fun ensure(detail: AutodromoDetail): AutodromoDetail {
        if (hasMeta(detail)) return detail
        val lineas = gates(detail.trazado)
        if (lineas.isEmpty()) return detail
        // Replaces every existing config with the single automatic one.
        return detail.copy(
            configs = listOf(
                ConfigDto(
                    id = 0, nombre = "Automática", sentido = "horario",
                    esDefault = 1, poligonoPitsJson = autoPitsJson(detail.trazado), lineas = lineas,
                )
            )
        )
    }
}
