// Stand-in del backend: pistas. Las del catálogo (autodromos.json) con su config oficial
// (id = pista × 10 + 1) y las creadas por los usuarios, con sus configs, líneas y borrados.
package stub.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

class Pistas(private val b: Backend) {
    private class Creada(val id: Long, val dueno: Long, val datos: JsonObject)
    private class Config(val id: Long, val autodromoId: Long, val datos: JsonObject, var lineas: JsonArray = JsonArray(emptyList()))
    private val creadas = mutableListOf<Creada>()
    private val configs = mutableListOf<Config>()
    private val borrados = mutableSetOf<Long>()

    fun route(method: String, path: String, body: JsonObject, q: Map<String, String?>, me: Backend.Account?): MockResponse? {
        val p = path.split("/")
        val key = routeKey(method, p)
        if (p[0] != "autodromos" && key != "PUT configs/#/lineas") return null
        val u = me ?: return b.err(401, "Sesión inválida")
        val id = p.getOrNull(1)?.toLongOrNull()
        return when (key) {
            "GET autodromos" -> b.ok(buildJsonObject { put("autodromos", JsonArray(creadas.filter { q["creadas"] != "1" || it.dueno == u.id }.map { it.datos })) })
            "GET autodromos/borrados" -> b.ok(buildJsonObject { put("ids", JsonArray(borrados.map { JsonPrimitive(it) })) })
            "POST autodromos" -> {
                val nombre = body.s("nombre")?.trim().orEmpty()
                if (nombre.isEmpty()) return b.err(400, "Falta el nombre")
                val nuevo = b.seq++
                val datos = buildJsonObject {
                    put("id", nuevo); put("slug", nombre.lowercase().replace(Regex("[^a-z0-9]+"), "-")); put("nombre", nombre)
                    body["lat"]?.let { put("lat", it) }; body["lon"]?.let { put("lon", it) }; put("timezone", body.s("timezone") ?: "UTC")
                    put("fuente", "usuario")
                }
                creadas += Creada(nuevo, u.id, datos)
                b.log("pista creada $nuevo \"$nombre\" por ${u.email}")
                b.ok(buildJsonObject { put("ok", true); put("autodromo", datos) })
            }
            "DELETE autodromos/#" -> {
                val c = creadas.firstOrNull { it.id == id }
                if (c == null && id !in b.pistas) return b.err(404, "Autódromo no encontrado")
                if (c != null && c.dueno != u.id && u.rol != "dios") return b.err(403, "No es tu pista")
                creadas.removeAll { it.id == id }; borrados += id!!
                b.log("pista $id borrada"); b.ok(buildJsonObject { put("ok", true) })
            }
            "POST autodromos/#/configs" -> {
                if (creadas.none { it.id == id } && id !in b.pistas) return b.err(404, "Autódromo no encontrado")
                val c = Config(b.seq++, id!!, body)
                configs += c
                b.log("config ${c.id} \"${body.s("nombre")}\" en la pista $id")
                b.ok(buildJsonObject { put("config_id", c.id) })
            }
            "PUT configs/#/lineas" -> {
                val c = configs.firstOrNull { it.id == id } ?: return b.err(404, "Config no encontrada")
                c.lineas = body["lineas"] as? JsonArray ?: JsonArray(emptyList())
                b.log("config ${c.id}: ${c.lineas.size} líneas")
                b.ok(buildJsonObject { put("lineas", c.lineas) })
            }
            "GET autodromos/#" -> detalle(id!!)?.let { b.ok(buildJsonObject { put("autodromo", it) }) } ?: b.err(404, "Autódromo no encontrado")
            "POST autodromos/#/auto-config" -> b.ok(buildJsonObject { put("config_id", id!! * 10 + 1); put("created", false) })
            else -> null
        }
    }

    // La config guardada más reciente va primero y es la de por defecto; sin ninguna, la oficial del catálogo.
    private fun detalle(id: Long): JsonObject? {
        if (id in borrados) return null
        val t = b.pistas[id]
        val c = creadas.firstOrNull { it.id == id }?.datos ?: t ?: return null
        val propias = configs.filter { it.autodromoId == id }.reversed()
        val gates = (t?.get("gates") as? JsonArray) ?: JsonArray(emptyList())
        val oficial = if (t == null || gates.isEmpty()) emptyList() else listOf(buildJsonObject {
            put("id", id * 10 + 1); put("nombre", "Oficial"); put("sentido", t.s("sentido") ?: "horario")
            put("es_default", if (propias.isEmpty()) 1 else 0); put("lineas", gates)
            t["pits"]?.let { put("poligono_pits_json", it.toString()) }
        })
        val trazado: JsonElement = t?.get("trazado") ?: propias.firstOrNull()?.datos?.s("geometria_json")
            ?.let { kotlinx.serialization.json.Json.parseToJsonElement(it) } ?: JsonArray(emptyList())
        return buildJsonObject {
            put("id", id); put("nombre", c.s("nombre")); c["lat"]?.let { put("lat", it) }; c["lon"]?.let { put("lon", it) }
            put("timezone", c.s("tz") ?: c.s("timezone")); put("trazado", trazado)
            put("configs", JsonArray(propias.mapIndexed { i, k -> buildJsonObject {
                put("id", k.id); put("nombre", k.datos.s("nombre")); put("sentido", k.datos.s("sentido") ?: "horario")
                put("es_default", if (i == 0) 1 else 0); put("lineas", k.lineas)
                k.datos.s("poligono_pits_json")?.let { put("poligono_pits_json", it) }
            } } + oficial))
        }
    }
}
