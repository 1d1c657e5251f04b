// Stand-in del backend: salas en vivo, un WebSocket por sesión en /live/{sesion}. Guarda los carros
// que publican posición y vueltas, calcula el tablero (puesto por mejor vuelta, gap, intervalo,
// movimiento, más rápido, colores de sector) y la vuelta de carrera, y reparte a toda la sala las
// banderas generales y por carro; también las que llegan por REST desde control de carrera.
package stub.backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import kotlin.math.sign

class Live(private val b: Backend) {
    class Carro(val pid: String, val nombre: String, val numero: Int?) {
        var lat: Double? = null; var lon: Double? = null; var vel = 0.0; var velPrev = 0.0; var estado: String? = null
        var laps = 0; var last: Long? = null; var sectores: List<Long> = emptyList()
        val validas = mutableListOf<Pair<Long, List<Long>>>()
        var pos = 0; var mov = 0; var visto = System.currentTimeMillis()
        fun best() = validas.minOfOrNull { it.first }
    }
    class Sala(val id: Long) {
        val socks = mutableMapOf<WebSocket, Backend.Account?>()
        val carros = linkedMapOf<String, Carro>()
        var general: String? = null
        val individual = mutableMapOf<Int, String>()
    }
    private val salas = mutableMapOf<Long, Sala>()

    fun sala(id: Long) = salas.getOrPut(id) { Sala(id) }
    fun enVivo(id: Long) = salas[id]?.carros?.isNotEmpty() == true

    /** La conexión de un teléfono a la sala de [sesion]. */
    fun upgrade(sesion: Long, nombre: String, token: String?): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(b) {
            val s = sala(sesion); s.socks[webSocket] = b.cuentaDe(token)
            webSocket.send(estado(s).toString()); Unit
        }
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(b) {
            val s = sala(sesion)
            runCatching { recibir(s, webSocket, nombre, Json.parseToJsonElement(text).jsonObject) }.onFailure { b.log("sala $sesion: ${it.message}") }
            Unit
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(b) { sala(sesion).socks.remove(webSocket); Unit }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(b) { sala(sesion).socks.remove(webSocket); Unit }
    })

    private fun recibir(s: Sala, ws: WebSocket, nombre: String, m: JsonObject) {
        val cuenta = s.socks[ws]
        val pid = cuenta?.id?.toString() ?: nombre
        fun carro() = s.carros.getOrPut(pid) { Carro(pid, nombre, dorsal(s, cuenta)) }
        when (m.s("t")) {
            "pos" -> carro().apply {
                lat = m.s("lat")?.toDoubleOrNull(); lon = m.s("lon")?.toDoubleOrNull(); estado = m.s("estado")
                velPrev = vel; vel = m.s("vel_kmh")?.toDoubleOrNull() ?: 0.0; visto = System.currentTimeMillis()
            }
            "vuelta" -> carro().apply {
                val ms = m.s("ms")!!.toLong()
                laps += 1; last = ms; sectores = (m["sectores"] as? JsonArray).orEmpty().map { it.toString().toLong() }
                if (m.s("valida") != "false") validas += ms to sectores
                b.log("sala ${s.id}: $nombre vuelta $laps = $ms ms")
            }
            "bandera" -> {
                if (cuenta?.rol !in setOf("dios", "medio_admin")) { b.log("sala ${s.id}: bandera rechazada de $nombre"); return }
                bandera(s, m.s("general"), m.s("individual"), m.s("quitar") == "true", m.s("dorsal")?.toIntOrNull())
            }
            "cerrar" -> { s.carros.remove(pid); s.socks.remove(ws); ws.close(1000, "cerrado"); b.log("sala ${s.id}: $nombre cerró") }
        }
        difundir(s)
    }

    /** Pone o quita una bandera general o la de un carro (por dorsal). */
    fun bandera(s: Sala, general: String?, individual: String?, quitar: Boolean, dorsal: Int?) {
        if (general != null) s.general = if (quitar) null else general
        if (individual != null && dorsal != null) { if (quitar) s.individual.remove(dorsal) else s.individual[dorsal] = individual }
        b.log("sala ${s.id}: bandera ${general ?: "$individual #$dorsal"} ${if (quitar) "quitada" else "puesta"}")
    }

    fun limpiar(s: Sala) { s.general = null; s.individual.clear(); b.log("sala ${s.id}: banderas limpiadas") }

    fun difundir(s: Sala) { val e = estado(s).toString(); s.socks.keys.forEach { it.send(e) } }

    // El dorsal del piloto en el evento de la sesión; sin inscripción, el siguiente libre de la sala.
    private fun dorsal(s: Sala, cuenta: Backend.Account?): Int {
        val ev = b.eventos.eventos.firstOrNull { e -> e.sesiones.any { it.id == s.id } }
        ev?.ins?.firstOrNull { it.userId == cuenta?.id }?.numero?.toIntOrNull()?.let { return it }
        val usados = s.carros.values.mapNotNull { it.numero }.toSet()
        return generateSequence(1) { it + 1 }.first { it !in usados }
    }

    private fun estado(s: Sala): JsonObject {
        // Puesto por mejor vuelta válida (sin vuelta al final), a igualdad más vueltas primero.
        val orden = s.carros.values.sortedWith(compareBy<Carro>({ it.best() == null }, { it.best() ?: 0L }, { -it.laps }))
        val mejorSector = mejoresSectores(orden.flatMap { it.validas })
        val rapida = orden.firstOrNull()?.best()
        val tipo = b.eventos.eventos.flatMap { it.sesiones }.firstOrNull { it.id == s.id }?.tipo
        return buildJsonObject {
            put("t", "estado"); put("general", s.general)
            put("race_lap", if (tipo == "carrera") (orden.maxOfOrNull { it.laps } ?: 0) + 1 else 0)
            put("individual", buildJsonObject { s.individual.forEach { (n, t) -> put(n.toString(), t) } })
            put("pilots", JsonArray(orden.map { c -> buildJsonObject {
                put("pid", c.pid); put("nombre", c.nombre); put("numero", c.numero); put("lat", c.lat); put("lon", c.lon)
                put("vel_kmh", c.vel); put("best_ms", c.best()); put("last_ms", c.last); put("last_seen", c.visto)
            } }))
            put("board", JsonArray(orden.mapIndexed { i, c ->
                val pos = i + 1
                if (c.pos != pos) { c.mov = if (c.pos == 0) 0 else (c.pos - pos).sign; c.pos = pos }
                val propio = mejoresSectores(c.validas)
                buildJsonObject {
                    put("pos", pos); put("pid", c.pid); put("nombre", c.nombre); put("numero", c.numero); put("laps", c.laps)
                    put("best_ms", c.best()); put("last_ms", c.last)
                    put("gap", c.best()?.let { bm -> rapida?.let { bm - it } })
                    put("intv", if (i == 0) null else c.best()?.let { bm -> orden[i - 1].best()?.let { bm - it } })
                    put("sectors", JsonArray(c.sectores.mapIndexed { k, ms -> buildJsonObject {
                        put("ms", ms); put("color", when (ms) { mejorSector[k] -> "purple"; propio[k] -> "green"; else -> "yellow" })
                    } }))
                    put("estado", c.estado); put("mov", c.mov); put("vel", (c.vel - c.velPrev).toInt())
                    put("fastest", c.best() != null && c.best() == rapida)
                }
            }))
        }
    }

    // El mejor tiempo de cada sector (por índice) entre esas vueltas.
    private fun mejoresSectores(vueltas: List<Pair<Long, List<Long>>>) =
        vueltas.flatMap { v -> v.second.mapIndexed { i, ms -> i to ms } }.groupBy({ it.first }, { it.second }).mapValues { it.value.min() }

    fun route(method: String, path: String, body: JsonObject, me: Backend.Account?): MockResponse? {
        val p = path.split("/")
        val key = routeKey(method, p)
        if (p[0] != "sesiones" && key != "POST avisos") return null
        val u = me ?: return b.err(401, "Sesión inválida")
        val staff = u.rol in setOf("dios", "medio_admin")
        val s = p.getOrNull(1)?.toLongOrNull()?.let(::sala)
        return when (key) {
            "GET sesiones/activas" -> b.ok(buildJsonObject { put("sesiones", JsonArray(b.eventos.eventos.filter { it.estado != "borrador" }.flatMap { e ->
                e.sesiones.map { x -> buildJsonObject {
                    put("sesion_id", x.id); put("sesion", x.nombre ?: x.tipo); put("tipo", x.tipo); put("estado", if (enVivo(x.id)) "en_vivo" else "programada")
                    put("evento", e.nombre); put("autodromo", b.eventos.nombreAutodromo(e.autodromoId)); put("autodromo_id", e.autodromoId)
                } }
            })) })
            "GET sesiones/#/banderas" -> b.ok(buildJsonObject { put("banderas", JsonArray(listOfNotNull(s!!.general).map { JsonPrimitive(it) })) })
            "POST sesiones/#/banderas" -> {
                if (!staff) return b.err(403, "Solo control de carrera")
                val dorsal = body.s("target_user_id")?.let { t -> s!!.carros[t]?.numero }
                if (dorsal != null) bandera(s!!, null, body.s("tipo"), false, dorsal) else bandera(s!!, body.s("tipo"), null, false, null)
                difundir(s); b.ok(buildJsonObject { put("bandera_id", b.seq++); put("ok", true) })
            }
            "DELETE sesiones/#/banderas" -> { if (!staff) return b.err(403, "Solo control de carrera"); limpiar(s!!); difundir(s); b.ok(buildJsonObject { put("ok", true) }) }
            // Aviso a los inscritos de los eventos del organizador (todos para dios).
            "POST avisos" -> {
                if (!staff) return b.err(403, "Solo organizadores")
                val a = b.eventos.eventos.filter { u.rol == "dios" || it.owner == u.id }.flatMap { it.ins }.map { it.userId }.toSet()
                val falta = when { body.s("titulo").isNullOrBlank() -> "falta el título"; a.isEmpty() -> "no hay inscritos a quién avisar"; else -> null }
                if (falta == null) b.log("aviso \"${body.s("titulo")}\" a ${a.size} inscritos: ${body.s("cuerpo")}")
                b.ok(buildJsonObject { put("sent", falta == null); put("reason", falta) })
            }
            else -> null
        }
    }
}
