// Stand-in del backend: panel de administración (usuarios) y vueltas (guardar, revisar, validar, récords).
package stub.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

class Admin(private val b: Backend) {
    class Vuelta(
        val id: Long, val userId: Long, val autodromoId: Long, val configId: Long, val tiempoMs: Long,
        val numero: Int, val sectores: List<Long>, var valida: Boolean, val motivo: String?,
    )
    internal val vueltas = mutableListOf<Vuelta>()

    fun route(method: String, path: String, body: JsonObject, q: Map<String, String?>, me: Backend.Account?): MockResponse? {
        val p = path.split("/")
        val key = routeKey(method, p)
        val admin = key.startsWith("GET admin/users") || (p[0] == "admin" && p.getOrNull(1) == "users") ||
            key == "POST tickets/cortesia" || key == "GET vueltas/revision" || key == "PATCH vueltas/#/valida"
        val pistas = key in setOf("GET records", "GET vueltas", "GET vueltas/ideal", "GET leaderboard")
        if (!admin && key != "POST vueltas" && !pistas) return null
        val u = me ?: return b.err(401, "Sesión inválida")
        if (admin && u.rol != "dios") return b.err(403, "Solo administradores")
        val target = p.getOrNull(2)?.toLongOrNull()?.let { id -> b.accounts.firstOrNull { it.id == id } }
        fun onTarget(f: (Backend.Account) -> Unit) = target?.let { f(it); b.log("admin ${u.email} → ${it.email}: ${p.getOrNull(3) ?: method}"); ok() }
            ?: b.err(404, "Usuario no encontrado")
        val on = q["on"] == "true"
        return when (key) {
            "GET admin/users" -> {
                val t = q["q"]?.trim()?.lowercase().orEmpty()
                b.log("búsqueda de usuarios: \"$t\"")
                b.ok(buildJsonObject { put("users", JsonArray(b.accounts.filter { t.isEmpty() || it.email.contains(t) || it.nombre.lowercase().contains(t) }.map(::userJson))) })
            }
            "POST admin/users/#/ban" -> onTarget { a -> if (body.s("banned") == "true") { a.extra["banned"] = "1"; b.logoutAll(a) } else a.extra.remove("banned") }
            "POST admin/users/#/suspend" -> onTarget { a -> body.s("hasta")?.let { a.extra["suspendido_hasta"] = it; b.logoutAll(a) } ?: a.extra.remove("suspendido_hasta") }
            "POST admin/users/#/premium" -> onTarget { a -> flag(a, "premium", on) }
            "POST admin/users/#/fundador" -> onTarget { a -> flag(a, "fundador", on) }
            // Sube (on) o baja un paso el modo mecánico: none ↔ limited ↔ full.
            "POST admin/users/#/mecanico" -> onTarget { a ->
                val modos = listOf("none", "limited", "full")
                val i = modos.indexOf(a.extra["modo_mecanico"] ?: "none")
                a.extra["modo_mecanico"] = modos[(i + if (on) 1 else -1).coerceIn(0, 2)]
            }
            "DELETE admin/users/#" -> onTarget { a -> b.logoutAll(a); b.accounts -= a }
            "POST tickets/cortesia" -> {
                val a = b.accounts.firstOrNull { it.id == body.s("user_id")?.toLongOrNull() } ?: return b.err(404, "Usuario no encontrado")
                val n = body.s("cantidad")?.toIntOrNull() ?: 1
                b.eventos.regalar(a.id, n)
                b.log("cortesía: $n pase(s) ${body.s("tipo") ?: "track_day"} para ${a.email}")
                ok()
            }
            "POST vueltas" -> {
                if ((body.s("tiempo_ms")?.toLongOrNull() ?: 0) <= 0) return b.err(400, "Tiempo de vuelta inválido")
                // Los sensores van como {"s": [[t, gLong, gLat, inclinación, altitud], …]}: uno mal formado se rechaza.
                body.s("sensores_json")?.let { sj -> if (runCatching { Json.parseToJsonElement(sj).jsonObject["s"]!!.jsonArray.all { it.jsonArray.size == 5 } }.getOrNull() != true) return b.err(400, "sensores_json inválido") }
                val v = Vuelta(b.seq++, u.id, body.s("autodromo_id")?.toLongOrNull() ?: 0, body.s("config_id")?.toLongOrNull() ?: 0,
                    body.s("tiempo_ms")?.toLongOrNull() ?: return b.err(400, "Falta tiempo_ms"), body.s("numero_vuelta")?.toIntOrNull() ?: 0,
                    (body["sectores"] as? JsonArray).orEmpty().map { (it as JsonObject).s("tiempo_ms")!!.toLong() },
                    body.s("valida") != "false", body.s("motivo_invalida"))
                vueltas += v
                b.log("vuelta ${v.numero} de ${u.email}: ${v.tiempoMs} ms${if (!v.valida) " (inválida: ${v.motivo})" else ""}")
                b.ok(buildJsonObject { put("vuelta_id", v.id) })
            }
            "GET vueltas/revision" -> b.ok(buildJsonObject { put("vueltas", JsonArray(vueltas.filter { c -> q["config_id"]?.toLongOrNull()?.let { it == c.configId } ?: true }
                .sortedByDescending { it.id }.map { v -> buildJsonObject {
                    put("id", v.id); put("tiempo_ms", v.tiempoMs); put("numero_vuelta", v.numero); put("valida", if (v.valida) 1 else 0)
                    put("piloto", b.accounts.firstOrNull { it.id == v.userId }?.nombre); put("autodromo", b.catalogo[v.autodromoId] ?: "Autódromo ${v.autodromoId}")
                    put("config_id", v.configId) } })) })
            "PATCH vueltas/#/valida" -> vueltas.firstOrNull { it.id == p[1].toLong() }?.let { v ->
                v.valida = body.s("valida") == "true"; b.log("vuelta ${v.id} marcada ${if (v.valida) "válida" else "inválida"}"); ok()
            } ?: b.err(404, "Vuelta no encontrada")
            "GET records" -> {
                val aid = q["autodromo_id"]?.toLongOrNull()
                b.ok(buildJsonObject { put("records", JsonArray(validas().filter { it.autodromoId == aid }.groupBy { it.configId }.map { (cid, l) ->
                    val r = l.minBy { it.tiempoMs }
                    buildJsonObject { put("config_id", cid); put("vuelta_id", r.id); put("tiempo_ms", r.tiempoMs); put("piloto", nombre(r.userId)) }
                })) })
            }
            "GET vueltas" -> {
                val mias = vueltas.filter { it.userId == u.id && it.configId == q["config_id"]?.toLongOrNull() }
                b.ok(buildJsonObject {
                    put("vueltas", JsonArray(mias.map { v -> buildJsonObject { put("id", v.id); put("numero_vuelta", v.numero); put("tiempo_ms", v.tiempoMs)
                        put("valida", if (v.valida) 1 else 0); v.motivo?.let { put("motivo_invalida", it) } } }))
                    mias.filter { it.valida }.minByOrNull { it.tiempoMs }?.let { put("best", buildJsonObject { put("id", it.id); put("tiempo_ms", it.tiempoMs) }) }
                })
            }
            // Vuelta ideal: la suma del mejor tiempo de cada sector entre las vueltas válidas del piloto.
            "GET vueltas/ideal" -> {
                val l = validas().filter { it.userId == u.id && it.configId == q["config_id"]?.toLongOrNull() && it.sectores.isNotEmpty() }
                val n = l.maxOfOrNull { it.sectores.size } ?: 0
                val mejores = (0 until n).map { i -> l.mapNotNull { it.sectores.getOrNull(i) }.min() }
                b.ok(buildJsonObject {
                    put("sectores", JsonArray(mejores.mapIndexed { i, ms -> buildJsonObject { put("indice", i + 1); put("mejor_ms", ms) } }))
                    put("ideal_ms", mejores.sum())
                })
            }
            "GET leaderboard" -> {
                val cid = q["config_id"]?.toLongOrNull()
                b.ok(buildJsonObject { put("leaderboard", JsonArray(validas().filter { it.configId == cid }.groupBy { it.userId }
                    .map { (uid, l) -> uid to l }.sortedBy { (_, l) -> l.minOf { it.tiempoMs } }.map { (uid, l) -> buildJsonObject {
                        put("user_id", uid); put("piloto", nombre(uid)); put("mejor_ms", l.minOf { it.tiempoMs }); put("vueltas", l.size) } })) })
            }
            else -> b.err(404, "No existe: $method $path")
        }
    }

    private fun validas() = vueltas.filter { it.valida }
    private fun nombre(uid: Long) = b.accounts.firstOrNull { it.id == uid }?.nombre

    private fun flag(a: Backend.Account, k: String, on: Boolean) { if (on) a.extra[k] = "1" else a.extra.remove(k) }
    private fun ok() = b.ok(buildJsonObject { put("ok", true) })
    private fun userJson(a: Backend.Account) = buildJsonObject {
        put("id", a.id); put("nombre", a.nombre); put("email", a.email); put("rol", a.rol)
        put("banned", if (a.extra["banned"] == "1") 1 else 0); a.extra["suspendido_hasta"]?.let { put("suspendido_hasta", it) }
        put("premium", a.extra["premium"] == "1"); put("es_fundador", a.extra["fundador"] == "1")
        put("modo_mecanico", a.extra["modo_mecanico"] ?: "none"); put("mecanico_dw", if (a.extra["modo_mecanico"] == "limited") 1 else 0)
        put("autos", b.eventos.autosDe(a.id)); put("cursos", 0)
    }
}
