// Stand-in del backend de TrackZero (REST bajo /api/): servidor en memoria sobre MockWebServer.
// Solo los endpoints que la app llama; cada respuesta se calcula con lo que ha recibido.
// Los códigos de correo se imprimen en su log (stand-in del e-mail).
// Uso: bash stubs/backend.sh [--port N] [--seed stubs/backend/seed.json]
package stub.backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.util.UUID

class Backend(internal val log: (String) -> Unit = { println("[backend] $it") }) {
    class Account(
        val id: Long, var email: String, var password: String, var nombre: String,
        var rol: String = "usuario", var verified: Boolean = false,
        val extra: MutableMap<String, String> = mutableMapOf(),
    )

    /** Sin red: cada conexión se corta al llegar (la app ve un error de E/S). */
    @Volatile var offline = false

    private val server = MockWebServer()
    private val rnd = SecureRandom()
    internal val accounts = mutableListOf<Account>()
    internal val eventos = Eventos(this)
    private val admin = Admin(this)
    private val pistasCreadas = Pistas(this)
    internal val live = Live(this)

    /** Catálogo de pistas de la app (el mismo autodromos.json), si está a mano. */
    internal val pistas: Map<Long, JsonObject> = File("src/main/assets/autodromos.json").takeIf { it.exists() }?.let { f ->
        Json.parseToJsonElement(f.readText()).jsonObject["tracks"]!!.jsonArray.associate { t -> t.jsonObject.s("id")!!.toLong() to t.jsonObject }
    } ?: emptyMap()
    internal val catalogo: Map<Long, String> = pistas.mapValues { it.value.s("nombre")!! }

    init { eventos.nombreAutodromo = { catalogo[it] ?: "Autódromo $it" } }
    private val tokens = mutableMapOf<String, Long>()
    private val codes = mutableMapOf<String, String>()   // email → último código enviado
    private var nextId = 1L
    internal var seq = 1000L

    /** La cuenta de un token de sesión (null si no hay o no vale). */
    internal fun cuentaDe(token: String?) = token?.let { tokens[it] }?.let { id -> accounts.firstOrNull { it.id == id } }

    /** Último código "enviado" a un correo (lo que el stand-in imprime en su log). */
    @Synchronized fun lastCode(email: String): String? = codes[email.lowercase()]

    val baseUrl: String get() = "http://127.0.0.1:${server.port}/api/"

    fun start(port: Int = 0): Backend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@Backend) {
                if (offline) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                runCatching { route(request) }.getOrElse { err(500, "Error interno: ${it.message}") }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        log("escuchando en $baseUrl")
        return this
    }

    fun shutdown() = server.shutdown()

    @Synchronized fun seed(file: File) {
        if (!file.exists()) return
        val root = Json.parseToJsonElement(file.readText()).jsonObject
        root["cuentas"]!!.jsonArray.forEach {
            val o = it.jsonObject
            val a = Account(nextId++, o.s("email")!!.lowercase(), o.s("password")!!, o.s("nombre") ?: "", o.s("rol") ?: "usuario", true)
            accounts += a
            log("cuenta sembrada ${a.email} (${a.rol})")
        }
        // Los eventos van después: sus dueños son cuentas sembradas.
        root["eventos"]?.jsonArray?.forEach { eventos.seed(it.jsonObject) }
    }

    // ── Rutas ──────────────────────────────────────────────────────────────
    private fun route(r: RecordedRequest): MockResponse {
        val path = r.requestUrl!!.encodedPath.removePrefix("/api/")
        if (path == "/v1/forecast") return clima(r)
        // Sala en vivo: /live/{sesion}?nombre=…&rol=…&token=…
        if (path.startsWith("/live/")) return live.upgrade(path.removePrefix("/live/").toLong(), r.requestUrl!!.queryParameter("nombre") ?: "",
            r.requestUrl!!.queryParameter("token"))
        val raw = r.body.readUtf8()
        val body = raw.takeIf { it.isNotBlank() && r.getHeader("Content-Type")?.contains("json") == true }
            ?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
        val me = r.getHeader("Authorization")?.removePrefix("Bearer ")?.let { t -> tokens[t] }?.let { id -> accounts.firstOrNull { it.id == id } }
        val q = r.requestUrl!!.queryParameterNames.associateWith { r.requestUrl!!.queryParameter(it) }
        eventos.route(r.method!!, path, body, q, me)?.let { return it }
        admin.route(r.method!!, path, body, q, me)?.let { return it }
        pistasCreadas.route(r.method!!, path, body, q, me)?.let { return it }
        live.route(r.method!!, path, body, me)?.let { return it }
        return when ("${r.method} $path") {
            "POST auth/register" -> register(body)
            "POST auth/login" -> login(body)
            "POST auth/email/verify" -> verify(body)
            "POST auth/forgot" -> forgot(body)
            "POST auth/reset" -> reset(body)
            "POST auth/google" -> google(body)
            "POST logs/upload" -> me?.let { recibirLog(it, r, raw) } ?: err(401, "Sesión inválida")
            "GET me" -> me?.let { ok(buildJsonObject { put("user", userJson(it)) }) } ?: err(401, "Sesión inválida")
            "PATCH me" -> me?.let { patchMe(it, body) } ?: err(401, "Sesión inválida")
            else -> err(404, "No existe: ${r.method} $path")
        }
    }

    private fun register(b: JsonObject): MockResponse {
        val email = b.s("email")?.trim()?.lowercase().orEmpty()
        val pw = b.s("password").orEmpty()
        if (!email.contains("@")) return err(400, "Correo inválido")
        if (pw.length < 6) return err(400, "La contraseña debe tener al menos 6 caracteres")
        val old = accounts.firstOrNull { it.email == email }
        if (old != null && old.verified) return err(409, "Ese correo ya está registrado")
        val a = old ?: Account(nextId++, email, pw, b.s("nombre").orEmpty()).also { accounts += it }
        a.password = pw; a.nombre = b.s("nombre").orEmpty()
        listOf("telefono", "ciudad", "estado", "pais", "idioma").forEach { k -> b.s(k)?.let { a.extra[k] = it } }
        sendCode(email)
        return ok(buildJsonObject { put("verification_required", true); put("email", email) })
    }

    private fun login(b: JsonObject): MockResponse {
        val a = find(b.s("email")) ?: return err(401, "Correo o contraseña incorrectos")
        if (a.password != b.s("password")) return err(401, "Correo o contraseña incorrectos")
        if (a.extra["banned"] == "1") return err(403, "Cuenta bloqueada")
        a.extra["suspendido_hasta"]?.let { return err(403, "Cuenta suspendida hasta $it") }
        if (!a.verified) {
            sendCode(a.email)
            return ok(buildJsonObject { put("verification_required", true); put("email", a.email) })
        }
        return session(a)
    }

    private fun verify(b: JsonObject): MockResponse {
        val a = find(b.s("email")) ?: return err(400, "Código incorrecto o vencido")
        if (!checkCode(a.email, b.s("code"))) return err(400, "Código incorrecto o vencido")
        a.verified = true
        return session(a)
    }

    private fun forgot(b: JsonObject): MockResponse {
        // Igual respuesta exista o no la cuenta.
        find(b.s("email"))?.let { sendCode(it.email) }
        return ok(buildJsonObject { put("sent", true); put("delivered", true) })
    }

    private fun reset(b: JsonObject): MockResponse {
        val a = find(b.s("email")) ?: return err(400, "Código incorrecto o vencido")
        if (!checkCode(a.email, b.s("code"))) return err(400, "Código incorrecto o vencido")
        val pw = b.s("password").orEmpty()
        if (pw.length < 6) return err(400, "La contraseña debe tener al menos 6 caracteres")
        a.password = pw; a.verified = true
        return session(a)
    }

    // Tokens del stand-in de Google: "stub-google.<correo>".
    private fun google(b: JsonObject): MockResponse {
        // The Google ID token is accepted as plain text, "stub-google." followed by an email, and
        // is never checked. A real Google ID token is a signed JWT, and a server must verify its
        // signature, audience and expiry before it trusts the email inside.
        val email = b.s("id_token")?.takeIf { it.startsWith("stub-google.") }?.removePrefix("stub-google.")?.lowercase()
            ?.takeIf { it.contains("@") } ?: return err(401, "Token de Google inválido")
        val a = find(email) ?: Account(nextId++, email, UUID.randomUUID().toString(), email.substringBefore("@")).also { accounts += it }
        a.verified = true
        return session(a)
    }

    private fun patchMe(a: Account, b: JsonObject): MockResponse {
        b.forEach { (k, v) ->
            val s = (v as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content ?: return@forEach
            when (k) { "nombre" -> a.nombre = s; "email", "rol", "id" -> {}; else -> a.extra[k] = s }
        }
        log("perfil de ${a.email} actualizado: ${b.keys}")
        return ok(buildJsonObject { put("user", userJson(a)) })
    }

    /** Stand-in del servicio del clima: tiempo actual calculado de la latitud y longitud pedidas. */
    private fun clima(r: RecordedRequest): MockResponse {
        val lat = r.requestUrl!!.queryParameter("latitude")?.toDoubleOrNull() ?: return err(400, "Falta latitude")
        val lon = r.requestUrl!!.queryParameter("longitude")?.toDoubleOrNull() ?: return err(400, "Falta longitude")
        return ok(buildJsonObject { put("current", buildJsonObject {
            // The temperature is made up from the latitude alone: latitude 19.4 gives 30 − 7.76 =
            // 22.24, which rounds to 22.2. The wind comes from the longitude, and weather_code is
            // always 0. A real forecast service reports measured or modelled conditions for the
            // place asked.
            put("temperature_2m", Math.round((30 - 0.4 * Math.abs(lat)) * 10) / 10.0)
            put("wind_speed_10m", Math.round((4 + Math.abs(lon) % 12) * 10) / 10.0); put("weather_code", 0)
        }) })
    }

    /** Segmento de log recibido (logs/upload): quién, modo, archivo y contenido. */
    class LogSegment(val email: String, val mode: String, val name: String, val text: String)
    internal val logs = mutableListOf<LogSegment>()

    private fun recibirLog(a: Account, r: RecordedRequest, raw: String): MockResponse {
        val boundary = r.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        if (boundary.isEmpty()) return err(400, "Se esperaba multipart")
        val parts = raw.split("--$boundary").mapNotNull { p ->
            val head = p.substringBefore("\r\n\r\n", ""); if (head.isEmpty()) return@mapNotNull null
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            Triple(name, file, p.substringAfter("\r\n\r\n").removeSuffix("\r\n"))
        }
        val f = parts.firstOrNull { it.first == "file" } ?: return err(400, "Falta el archivo")
        val mode = parts.firstOrNull { it.first == "mode" }?.third ?: "app"
        logs += LogSegment(a.email, mode, f.second ?: "log.txt", f.third)
        log("log recibido de ${a.email}: ${f.second} (modo $mode, ${f.third.length} bytes)")
        return ok(buildJsonObject { put("ok", true) })
    }

    // ── Ayudantes ──────────────────────────────────────────────────────────
    internal fun find(email: String?) = accounts.firstOrNull { it.email == email?.trim()?.lowercase() }

    private fun sendCode(email: String) {
        val c = "%06d".format(rnd.nextInt(1_000_000))
        codes[email] = c
        log("código para $email: $c")
    }

    private fun checkCode(email: String, code: String?): Boolean {
        val ok = code != null && codes[email] == code.trim()
        if (ok) codes.remove(email)
        return ok
    }

    internal fun logoutAll(a: Account) { tokens.values.removeAll { it == a.id } }

    private fun session(a: Account): MockResponse {
        val t = UUID.randomUUID().toString()
        tokens[t] = a.id
        return ok(buildJsonObject { put("user", userJson(a)); put("token", t) })
    }

    internal fun userJson(a: Account) = buildJsonObject {
        put("id", a.id); put("email", a.email); put("nombre", a.nombre); put("rol", a.rol)
        put("email_verified", if (a.verified) 1 else 0)
        put("idioma", a.extra["idioma"] ?: "es"); put("unidades", a.extra["unidades"] ?: "kmh")
        listOf("apodo", "telefono", "ciudad", "estado", "pais").forEach { k -> a.extra[k]?.let { put(k, it) } }
    }

    internal fun ok(o: JsonElement) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())
    internal fun err(code: Int, msg: String) = ok(buildJsonObject { put("error", msg) }).setResponseCode(code)
}

/** Arranca el stand-in solo: --port N (0 = libre), --seed archivo. */
fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 8787
    val seed = args.indexOf("--seed").takeIf { it >= 0 }?.let { args[it + 1] } ?: "stubs/backend/seed.json"
    val b = Backend().start(port)
    b.seed(File(seed))
    Thread.currentThread().join()
}

/** Los elementos de un arreglo JSON que puede faltar. */
internal fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

/** Valor de texto de un campo JSON (null si falta o es null). */
internal fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

/** Clave de ruta: método y camino con los ids numéricos como "#" ("PATCH vehiculos/#"). */
internal fun routeKey(method: String, p: List<String>) =
    method + " " + p.mapIndexed { i, s -> if (i > 0 && s.toLongOrNull() != null) "#" else s }.joinToString("/")
