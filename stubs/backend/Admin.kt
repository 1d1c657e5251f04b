// Stand-in del backend: panel de administración (usuarios) y vueltas (guardar, revisar, validar).
package stub.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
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
        val key = method + " " + p.mapIndexed { i, s -> if (i > 0 && s.toLongOrNull() != null) "#" else s }.joinToString("/")
        val admin = key.startsWith("GET admin/users") || (p[0] == "admin" && p.getOrNull(1) == "users") ||
            key == "POST tickets/cortesia" || key == "GET vueltas/revision" || key == "PATCH vueltas/#/valida"
        if (!admin && key != "POST vueltas") return null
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
                val v = Vuelta(b.seq++, u.id, body.s("autodromo_id")?.toLongOrNull() ?: 0, body.s("config_id")?.toLongOrNull() ?: 0,
                    body.s("tiempo_ms")?.toLongOrNull() ?: return b.err(400, "Falta tiempo_ms"), body.s("numero_vuelta")?.toIntOrNull() ?: 0,
                    emptyList(), body.s("valida") != "false", body.s("motivo_invalida"))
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
            else -> b.err(404, "No existe: $method $path")
        }
    }

    private fun flag(a: Backend.Account, k: String, on: Boolean) { if (on) a.extra[k] = "1" else a.extra.remove(k) }
    private fun ok() = b.ok(buildJsonObject { put("ok", true) })
    private fun userJson(a: Backend.Account) = buildJsonObject {
        put("id", a.id); put("nombre", a.nombre); put("email", a.email); put("rol", a.rol)
        put("banned", if (a.extra["banned"] == "1") 1 else 0); a.extra["suspendido_hasta"]?.let { put("suspendido_hasta", it) }
        put("premium", a.extra["premium"] == "1"); put("es_fundador", a.extra["fundador"] == "1")
        put("modo_mecanico", a.extra["modo_mecanico"] ?: "none"); put("mecanico_dw", if (a.extra["modo_mecanico"] == "limited") 1 else 0)
        put("autos", b.eventos.autosDe(a.id)); put("cursos", 0)
    }
    private fun JsonObject.s(k: String) = with(b) { this@s.s(k) }
}
