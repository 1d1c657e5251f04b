// Stand-in del backend: vehículos, eventos (días, sesiones, categorías, NIP, deslinde),
// inscripciones, pases y tickets. En memoria; cada respuesta sale de lo recibido.
package stub.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import java.security.SecureRandom

class Eventos(private val b: Backend) {
    class Vehiculo(val id: Long, val owner: Long, var campos: Map<String, String?>)
    class Dia(val id: Long, val fecha: String, val tipo: String, val precio: Int, val nombre: String?)
    class Sesion(val id: Long, val diaId: Long, val tipo: String, val nombre: String?, val hits: Int)
    class Cat(val id: Long, var nombre: String, val tipoVehiculo: String, val nip: String, val color: String?)
    class Ins(val id: Long, val userId: Long, var catId: Long, val vehId: Long, val numero: String?)
    class Evento(
        val id: Long, val owner: Long, var nombre: String, var tipo: String, val autodromoId: Long,
        var estado: String, val nip: String, var waiver: String? = null,
        val dias: MutableList<Dia> = mutableListOf(), val sesiones: MutableList<Sesion> = mutableListOf(),
        val cats: MutableList<Cat> = mutableListOf(), val ins: MutableList<Ins> = mutableListOf(),
    )
    class Pase(val id: Long, val userId: Long, val eventoId: Long, val diaId: Long, val fecha: String, var pagado: Boolean, val diaTipo: String, val otorgadoPor: Long? = null)
    /** PaymentIntent del stand-in: qué paga (un pase o tickets) y si ya se confirmó. */
    class Intent(val id: String, val userId: Long, val paseId: Long?, val tickets: Int, var pagado: Boolean = false)
    class Tickets(var disponibles: Int = 0, val usados: MutableList<Long> = mutableListOf())

    private val rnd = SecureRandom()
    private val vehiculos = mutableListOf<Vehiculo>()
    internal val eventos = mutableListOf<Evento>()
    private val pases = mutableListOf<Pase>()
    private val intents = mutableMapOf<String, Intent>()
    private val tickets = mutableMapOf<Long, Tickets>()
    private fun id() = b.seq++

    fun autosDe(uid: Long) = vehiculos.count { it.owner == uid }
    fun regalar(uid: Long, n: Int) { tickets.getOrPut(uid) { Tickets() }.disponibles += n }

    /** Nombre de un autódromo: el que tenga el backend o el del catálogo de la app. */
    var nombreAutodromo: (Long) -> String = { "Autódromo $it" }

    fun route(method: String, path: String, body: JsonObject, q: Map<String, String?>, me: Backend.Account?): MockResponse? {
        val p = path.split("/")
        fun id(i: Int) = p.getOrNull(i)?.toLongOrNull()
        val key = routeKey(method, p)
        val known = key in setOf(
            "GET vehiculos", "POST vehiculos", "PATCH vehiculos/#", "DELETE vehiculos/#",
            "POST eventos", "GET eventos", "GET eventos/mios", "GET eventos/#", "GET eventos/#/manage", "PATCH eventos/#",
            "DELETE eventos/#", "POST eventos/#/dias", "POST eventos/#/sesiones", "POST eventos/#/categorias",
            "DELETE categorias/#", "GET categorias/#/inscritos", "GET eventos/#/inscritos", "GET inscripciones",
            "POST inscripciones", "DELETE inscripciones/#", "PATCH inscripciones/#/categoria", "GET pases", "POST pases/intent",
            "POST pases/#/confirm", "POST pases/test-intent", "POST pases/test-confirm", "GET tickets",
            "POST tickets/comprar-intent", "POST tickets/confirmar",
        ) || (method == "GET" && p.size == 3 && p[0] == "eventos" && p[1] == "by-nip")
        if (!known) return null
        val u = me ?: return b.err(401, "Sesión inválida")
        return when (key) {
            "GET vehiculos" -> b.ok(obj { put("vehiculos", arr(vehiculos.filter { it.owner == u.id }.map(::vehJson))) })
            "POST vehiculos" -> Vehiculo(id(), u.id, campos(body)).let { vehiculos += it; b.ok(obj { put("ok", true); put("id", it.id) }) }
            "PATCH vehiculos/#" -> vehiculo(id(1), u)?.let { it.campos = campos(body); okTrue() } ?: b.err(404, "Vehículo no encontrado")
            "DELETE vehiculos/#" -> vehiculo(id(1), u)?.let { vehiculos -= it; okTrue() } ?: b.err(404, "Vehículo no encontrado")

            "POST eventos" -> crear(u, body)
            "GET eventos" -> b.ok(obj { put("eventos", arr(eventos.filter { it.estado != "borrador" }.map { e -> obj {
                put("id", e.id); put("nombre", e.nombre); put("tipo", e.tipo); put("estado", e.estado)
                put("autodromo", nombreAutodromo(e.autodromoId)); put("autodromo_id", e.autodromoId) } })) })
            "GET eventos/mios" -> b.ok(obj { put("eventos", arr(eventos.filter { it.owner == u.id || u.rol == "dios" }.map(::misJson))) })
            "GET eventos/#" -> ev(id(1))?.let { b.ok(obj { put("evento", detalleJson(it)) }) } ?: noEvento()
            "GET eventos/#/manage" -> own(id(1), u)?.let { b.ok(obj { put("evento", manageJson(it)) }) } ?: noEvento()
            "PATCH eventos/#" -> own(id(1), u)?.let { e ->
                body.s("nombre")?.let { e.nombre = it }; body.s("tipo")?.let { e.tipo = it }
                body.s("estado")?.let { e.estado = it }; body.s("waiver_texto")?.let { e.waiver = it.ifBlank { null } }
                b.log("evento ${e.id} actualizado: ${body.keys}"); okTrue()
            } ?: noEvento()
            "DELETE eventos/#" -> own(id(1), u)?.let { e ->
                eventos -= e; pases.removeAll { it.eventoId == e.id }; okTrue()
            } ?: noEvento()
            "POST eventos/#/dias" -> own(id(1), u)?.let { e ->
                val d = Dia(id(), body.s("fecha") ?: return b.err(400, "Falta la fecha"), body.s("tipo") ?: "practica",
                    body.s("precio_centavos")?.toIntOrNull() ?: 0, body.s("nombre"))
                e.dias += d; b.ok(obj { put("evento_id", e.id); put("dia_id", d.id) })
            } ?: noEvento()
            "POST eventos/#/sesiones" -> own(id(1), u)?.let { e ->
                val diaId = body.s("evento_dia_id")?.toLongOrNull()
                if (e.dias.none { it.id == diaId }) return b.err(400, "El día no es de este evento")
                val s = Sesion(id(), diaId!!, body.s("tipo") ?: "practica", body.s("nombre"), body.s("hits")?.toIntOrNull() ?: 1)
                e.sesiones += s; b.ok(obj { put("evento_id", e.id); put("sesion_id", s.id) })
            } ?: noEvento()
            "POST eventos/#/categorias" -> own(id(1), u)?.let { e ->
                val nombre = body.s("nombre")?.trim().orEmpty()
                if (nombre.isEmpty()) return b.err(400, "La categoría necesita nombre")
                val c = Cat(id(), nombre, body.s("tipo_vehiculo") ?: "auto", body.s("nip").orEmpty(), body.s("color_base"))
                e.cats += c; b.ok(obj { put("evento_id", e.id); put("categoria_id", c.id) })
            } ?: noEvento()
            "DELETE categorias/#" -> catDe(id(1), u)?.let { (e, c) ->
                if (e.ins.any { it.catId == c.id }) b.err(409, "La categoría tiene pilotos inscritos")
                else { e.cats -= c; okTrue() }
            } ?: b.err(404, "Categoría no encontrada")
            "GET categorias/#/inscritos" -> catDe(id(1), u)?.let { (e, c) ->
                b.ok(obj { put("inscritos", arr(e.ins.filter { it.catId == c.id }.map { inscritoJson(e, it) })) })
            } ?: b.err(404, "Categoría no encontrada")
            "GET eventos/#/inscritos" -> own(id(1), u)?.let { e -> b.ok(obj { put("inscritos", arr(e.ins.map { inscritoJson(e, it) })) }) } ?: noEvento()
            "GET inscripciones" -> b.ok(obj { put("inscripciones", arr(eventos.flatMap { e -> e.ins.filter { it.userId == u.id }.map { e to it } }.map { (e, i) -> obj {
                put("id", i.id); put("evento_id", e.id); put("evento", e.nombre); put("categoria", e.cats.firstOrNull { it.id == i.catId }?.nombre)
                put("vehiculo", vehiculos.firstOrNull { it.id == i.vehId }?.campos?.get("nombre")); put("numero", i.numero); put("estado", "confirmada") } })) })
            "POST inscripciones" -> inscribir(u, body)
            "DELETE inscripciones/#" -> insDe(id(1), u)?.let { (e, i) -> e.ins -= i; okTrue() } ?: b.err(404, "Inscripción no encontrada")
            "PATCH inscripciones/#/categoria" -> insDe(id(1), u)?.let { (e, i) ->
                val c = e.cats.firstOrNull { it.id == body.s("categoria_id")?.toLongOrNull() } ?: return b.err(400, "La categoría no es de este evento")
                i.catId = c.id; okTrue()
            } ?: b.err(404, "Inscripción no encontrada")

            "GET pases" -> b.ok(obj { put("pases", arr(pases.filter { it.userId == u.id }.map { x -> obj {
                put("id", x.id); put("evento", ev(x.eventoId)?.nombre); put("fecha_validez", x.fecha); put("pagado", if (x.pagado) 1 else 0)
                put("estado", if (x.pagado) "activo" else "pendiente"); put("dia_tipo", x.diaTipo); x.otorgadoPor?.let { put("otorgado_por", it) } } })) })
            "POST pases/intent" -> paseIntent(u, body)
            "POST pases/#/confirm" -> pases.firstOrNull { it.id == id(1) && it.userId == u.id }?.let { x ->
                // Lo llama la app cuando la hoja de pago terminó: el intent del pase queda cobrado.
                intents.values.filter { it.paseId == x.id }.forEach { it.pagado = true }
                // The pass and its intent are marked paid on the app's word alone, and the reply
                // says "succeeded". No payment provider is asked. A real PaymentIntent only
                // reaches succeeded after the provider has processed the payment.
                x.pagado = true; b.log("pase ${x.id} pagado")
                b.ok(obj { put("pagado", true); put("status", "succeeded") })
            } ?: b.err(404, "Pase no encontrado")
            "POST pases/test-intent" -> intent(u, null, 0, 1000)
            "POST pases/test-confirm" -> confirmar(u, body.s("payment_intent_id"))?.let { okTrue() } ?: b.err(404, "Pago no encontrado")
            "GET tickets" -> tickets.getOrPut(u.id) { Tickets() }.let { t -> b.ok(obj {
                put("disponibles", t.disponibles); put("usados", arr(t.usados.map { obj { put("id", it) } })) }) }
            "POST tickets/comprar-intent" -> {
                val n = body.s("cantidad")?.toIntOrNull() ?: 1
                if (n < 1) b.err(400, "Cantidad inválida") else intent(u, null, n, n * 25000)
            }
            "POST tickets/confirmar" -> confirmar(u, body.s("payment_intent_id"))?.let { i ->
                b.ok(obj { put("credited", i.tickets > 0); put("tickets", tickets.getOrPut(u.id) { Tickets() }.disponibles) })
            } ?: b.err(404, "Pago no encontrado")
            else -> byNip(p[2])
        }
    }

    // ── Eventos ──
    private fun crear(u: Backend.Account, body: JsonObject): MockResponse {
        if (u.rol != "dios" && u.rol != "medio_admin") return b.err(403, "Solo organizadores")
        val nombre = body.s("nombre")?.trim().orEmpty()
        if (nombre.isEmpty()) return b.err(400, "El evento necesita nombre")
        val e = Evento(id(), u.id, nombre, body.s("tipo") ?: "track_day", body.s("autodromo_id")?.toLongOrNull() ?: 0, "borrador", nuevoNip())
        eventos += e
        b.log("evento ${e.id} \"${e.nombre}\" creado, NIP ${e.nip}")
        return b.ok(obj { put("evento_id", e.id); put("carrera_nip", e.nip) })
    }

    /** Evento del seed: dueño, categorías, días y sesiones. */
    fun seed(o: JsonObject) {
        val owner = b.find(o.s("dueno")) ?: return
        val e = Evento(id(), owner.id, o.s("nombre")!!, o.s("tipo") ?: "track_day", o.s("autodromo_id")?.toLongOrNull() ?: 0,
            o.s("estado") ?: "borrador", o.s("nip") ?: nuevoNip(), o.s("waiver_texto"))
        o["categorias"]?.jsonArray?.forEach { c -> c.jsonObject.let { e.cats += Cat(id(), it.s("nombre")!!, it.s("tipo_vehiculo") ?: "auto", it.s("nip").orEmpty(), null) } }
        o["dias"]?.jsonArray?.forEach { d -> d.jsonObject.let { e.dias += Dia(id(), it.s("fecha")!!, it.s("tipo") ?: "practica", it.s("precio_centavos")?.toIntOrNull() ?: 0, null) } }
        o["sesiones"]?.jsonArray?.forEach { s -> s.jsonObject.let { e.sesiones += Sesion(id(), e.dias[it.s("dia")!!.toInt()].id, it.s("tipo") ?: "practica", it.s("nombre"), 1) } }
        eventos += e
        b.log("evento sembrado \"${e.nombre}\" NIP ${e.nip}")
    }

    private fun byNip(nip: String): MockResponse {
        val e = eventos.firstOrNull { x -> x.estado != "borrador" && (x.nip == nip || x.cats.any { it.nip.isNotEmpty() && it.nip == nip }) }
            ?: return b.err(404, "NIP no encontrado")
        return b.ok(obj { put("evento", obj {
            put("id", e.id); put("nombre", e.nombre); put("tipo", e.tipo); put("autodromo", nombreAutodromo(e.autodromoId))
            put("autodromo_id", e.autodromoId); e.sesiones.firstOrNull()?.let { put("sesion_activa", it.id) }
            put("waiver_requerido", if (e.waiver != null) 1 else 0); put("waiver_texto", e.waiver)
            put("categorias", arr(e.cats.map(::catJson)))
        }) })
    }

    private fun inscribir(u: Backend.Account, body: JsonObject): MockResponse {
        val nip = body.s("nip").orEmpty()
        val e = eventos.firstOrNull { x -> x.estado != "borrador" && (x.nip == nip || x.cats.any { it.nip.isNotEmpty() && it.nip == nip }) }
            ?: return b.err(404, "NIP no encontrado")
        val c = e.cats.firstOrNull { it.id == body.s("categoria_id")?.toLongOrNull() } ?: return b.err(400, "Elige una categoría del evento")
        val v = vehiculo(body.s("vehiculo_id")?.toLongOrNull(), u) ?: return b.err(400, "Ese vehículo no es tuyo")
        if (e.waiver != null && body.s("waiver_aceptado") != "true")
            return b.ok(obj { put("waiver_required", true); put("waiver_texto", e.waiver) }).setResponseCode(409)
        if (e.ins.any { it.userId == u.id }) return b.err(409, "Ya estás inscrito en este evento")
        val numero = v.campos["numero"]
        val repetido = numero != null && e.ins.any { it.catId == c.id && it.numero == numero }
        val i = Ins(id(), u.id, c.id, v.id, numero)
        e.ins += i
        b.log("${u.email} inscrito en \"${e.nombre}\" · ${c.nombre}")
        return b.ok(obj {
            put("inscripcion_id", i.id); put("evento", e.nombre); put("categoria", c.nombre)
            if (repetido) put("aviso_numero", "El #$numero ya lo usa otro piloto de tu categoría")
        })
    }

    // ── Pases y pagos ──
    private fun paseIntent(u: Backend.Account, body: JsonObject): MockResponse {
        val (e, i) = insDe(body.s("inscripcion_id")?.toLongOrNull(), u, soloPiloto = true) ?: return b.err(404, "Inscripción no encontrada")
        val d = e.dias.firstOrNull { it.id == body.s("evento_dia_id")?.toLongOrNull() } ?: return b.err(400, "El día no es de este evento")
        pases.firstOrNull { it.userId == u.id && it.diaId == d.id && it.pagado }?.let { return b.err(409, "Ya tienes el pase de ese día") }
        val x = pases.firstOrNull { it.userId == u.id && it.diaId == d.id }
            ?: Pase(id(), u.id, e.id, d.id, d.fecha, d.precio <= 0, d.tipo).also { pases += it }
        if (d.precio <= 0) { x.pagado = true; return b.ok(obj { put("free", true); put("pase_id", x.id) }) }
        return intent(u, x.id, 0, d.precio)
    }

    private fun intent(u: Backend.Account, paseId: Long?, nTickets: Int, amount: Int): MockResponse {
        val pi = "pi_stub_" + id()
        intents[pi] = Intent(pi, u.id, paseId, nTickets)
        return b.ok(obj {
            put("free", false); paseId?.let { put("pase_id", it) }; put("payment_intent_id", pi)
            // The client secret and the publishable key are invented here and come from no payment
            // provider. Real ones are issued by the provider when it creates the intent, and its
            // SDK needs them to collect the payment.
            put("client_secret", "${pi}_secret_${rnd.nextInt(1_000_000)}"); put("publishable_key", "pk_test_stub")
            put("amount", amount); put("currency", "mxn")
        })
    }

    /** Confirma un PaymentIntent del usuario (una vez): abona los tickets que compraba. */
    private fun confirmar(u: Backend.Account, pi: String?): Intent? {
        // The intent is confirmed with only its id and the same user, and it always ends paid. A
        // real PaymentIntent is confirmed with a payment method and can fail or require further
        // customer action.
        val i = intents[pi]?.takeIf { it.userId == u.id } ?: return null
        if (!i.pagado) {
            i.pagado = true
            tickets.getOrPut(u.id) { Tickets() }.disponibles += i.tickets
            i.paseId?.let { id -> pases.firstOrNull { it.id == id }?.pagado = true }
            b.log("pago $pi confirmado")
        }
        return i
    }

    // ── Ayudantes ──
    private fun nuevoNip(): String {
        var n: String
        do n = "%06d".format(rnd.nextInt(1_000_000)) while (eventos.any { it.nip == n })
        return n
    }
    private fun ev(id: Long?) = eventos.firstOrNull { it.id == id }
    private fun own(id: Long?, u: Backend.Account) = ev(id)?.takeIf { it.owner == u.id || u.rol == "dios" }
    private fun catDe(cid: Long?, u: Backend.Account) = eventos.firstNotNullOfOrNull { e -> e.cats.firstOrNull { it.id == cid }?.let { e to it } }
        ?.takeIf { (e, _) -> e.owner == u.id || u.rol == "dios" }
    private fun insDe(iid: Long?, u: Backend.Account, soloPiloto: Boolean = false) = eventos.firstNotNullOfOrNull { e -> e.ins.firstOrNull { it.id == iid }?.let { e to it } }
        ?.takeIf { (e, i) -> i.userId == u.id || (!soloPiloto && (e.owner == u.id || u.rol == "dios")) }
    private fun vehiculo(id: Long?, u: Backend.Account) = vehiculos.firstOrNull { it.id == id && it.owner == u.id }
    private fun noEvento() = b.err(404, "Evento no encontrado")
    private fun okTrue() = b.ok(obj { put("ok", true) })
    private fun campos(o: JsonObject) = listOf("tipo", "nombre", "apodo", "numero", "placas", "patrocinador", "color_bolita").associateWith { o.s(it) }
    private fun vehJson(v: Vehiculo) = obj { put("id", v.id); v.campos.forEach { (k, x) -> if (x != null) put(k, x) } }
    private fun catJson(c: Cat) = obj { put("id", c.id); put("nombre", c.nombre); put("tipo_vehiculo", c.tipoVehiculo); put("color_base", c.color); if (c.nip.isNotEmpty()) put("nip", c.nip) }
    private fun diaJson(e: Evento, d: Dia) = obj {
        put("id", d.id); put("fecha", d.fecha); put("tipo", d.tipo); put("precio_centavos", d.precio)
        put("categorias", arr(e.cats.map(::catJson)))   // cada día se ofrece a todas las categorías
    }
    private fun detalleJson(e: Evento) = obj {
        put("id", e.id); put("nombre", e.nombre); put("tipo", e.tipo); put("autodromo", nombreAutodromo(e.autodromoId))
        put("carrera_nip", e.nip); put("estado", e.estado); put("dias", arr(e.dias.map { diaJson(e, it) })); put("categorias", arr(e.cats.map(::catJson)))
    }
    private fun manageJson(e: Evento) = obj {
        put("id", e.id); put("nombre", e.nombre); put("tipo", e.tipo); put("estado", e.estado); put("carrera_nip", e.nip)
        put("categorias", arr(e.cats.map(::catJson))); put("dias", arr(e.dias.map { d -> obj { put("id", d.id); put("fecha", d.fecha); put("tipo", d.tipo) } }))
    }
    private fun misJson(e: Evento) = obj {
        put("id", e.id); put("nombre", e.nombre); put("tipo", e.tipo); put("estado", e.estado); put("nip", e.nip)
        put("autodromo", nombreAutodromo(e.autodromoId)); put("inscritos", e.ins.size); put("categorias", e.cats.size)
        put("ediciones_count", e.dias.size)
    }
    private fun inscritoJson(e: Evento, i: Ins) = obj {
        put("inscripcion_id", i.id); put("user_id", i.userId); put("categoria_id", i.catId); put("categoria", e.cats.firstOrNull { it.id == i.catId }?.nombre)
        put("piloto", b.accounts.firstOrNull { it.id == i.userId }?.nombre); put("vehiculo", vehiculos.firstOrNull { it.id == i.vehId }?.campos?.get("nombre")); put("numero", i.numero)
    }
    private fun obj(f: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = buildJsonObject(f)
    private fun arr(l: List<JsonElement>) = JsonArray(l)
}
