/*
 * Keeps a WebSocket open to one session's live room and mirrors each "estado" message into Compose
 * state: pilots, per-number flags, the timing board, the race lap, the general flag and the
 * connection flag. connect builds the URL from App.LIVE_URL plus URL-encoded parameters. Listener
 * callbacks hop to the main looper before touching state. Outgoing messages are JSON objects
 * tagged with "t". They go out only while a socket exists; before connect or after disconnect they
 * are silently dropped.
 */
package com.pelvivio.trackzero.live

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.pelvivio.trackzero.App
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.net.URLEncoder

/**
 * Cliente de la sala en vivo de una sesión (WebSocket en [App.LIVE_URL]).
 * El servidor manda el estado completo de la sala ("estado"); aquí se refleja en estados de Compose.
 */
class LiveClient(
    private val sesionId: String,
    private val nombre: String,
    private val token: String?,
    private val rol: String,
) {
    /**
     * Keyed by pid. apply prunes and overwrites entries instead of clearing, so pilots still
     * present keep their map slot.
     */
    val pilots = mutableStateMapOf<String, LivePilot>()
    /**
     * Keyed by car number and rebuilt from scratch on every estado.
     */
    val banderaIndividual = mutableStateMapOf<Int, String>()
    private val _timing = mutableStateOf<List<LiveRow>>(emptyList())
    val timing: State<List<LiveRow>> = _timing
    private val _raceLap = mutableStateOf(0)
    val raceLap: State<Int> = _raceLap
    private val _connected = mutableStateOf(false)
    val connected: State<Boolean> = _connected
    private val _banderaGeneral = mutableStateOf<String?>(null)
    val banderaGeneral: State<String?> = _banderaGeneral

    /**
     * Null means no socket; connect and send both check it.
     */
    private var ws: WebSocket? = null

    fun connect() {
        // A second connect while a socket exists does nothing; after disconnect a new socket is
        // opened.
        if (ws != null) return
        fun q(s: String) = URLEncoder.encode(s, "UTF-8")
        // Example: sesionId "42", nombre "Piloto 1", rol "piloto" and no token give LIVE_URL +
        // "42?nombre=Piloto+1&rol=piloto"; URLEncoder turns spaces into "+".
        val url = "${App.LIVE_URL}${q(sesionId)}?nombre=${q(nombre)}&rol=${q(rol)}" + (token?.let { "&token=${q(it)}" } ?: "")
        ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            // El estado de Compose se cambia en el hilo principal, no en el del WebSocket.
            override fun onOpen(webSocket: WebSocket, response: Response) { main.post { _connected.value = true } }
            // Runs on the main thread in arrival order; text that fails to parse, or is not a JSON
            // object, is dropped by runCatching.
            override fun onMessage(webSocket: WebSocket, text: String) { main.post { runCatching { apply(Json.parseToJsonElement(text).jsonObject) } } }
            // Answers the server's close with normal code 1000.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { main.post { _connected.value = false } }
            // A failure only marks the client disconnected; nothing here reconnects.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { main.post { _connected.value = false } }
        })
    }

    /**
     * Clears ws first so connect can open a new socket, and sets connected false right away
     * instead of waiting for onClosed.
     */
    fun disconnect() {
        ws?.close(1000, null); ws = null
        _connected.value = false
    }

    /** El piloto cierra su participación en la sala. */
    fun sendCerrar() { send(buildJsonObject { put("t", "cerrar") }) }

    /**
     * Bandera general ([general]) o a un carro ([individual] al dorsal [dorsal]).
     * [activa] es el estado actual: si ya está puesta, se quita.
     */
    fun sendBandera(general: String?, individual: String?, activa: Boolean, dorsal: Int? = null) {
        send(buildJsonObject {
            // A null general, individual or dorsal is sent as JSON null; quitar carries activa, so
            // an active flag is asked to be removed.
            put("t", "bandera"); put("general", general); put("individual", individual)
            put("quitar", activa); put("dorsal", dorsal)
        })
    }

    /** El piloto publica su posición, velocidad y estado del carro (CarEstado). */
    fun sendPos(lat: Double, lon: Double, velKmh: Double, estado: String) {
        send(buildJsonObject { put("t", "pos"); put("lat", lat); put("lon", lon); put("vel_kmh", velKmh); put("estado", estado) })
    }

    /** El piloto publica una vuelta terminada con sus sectores. */
    fun sendVuelta(ms: Long, sectores: List<Long>, valida: Boolean) {
        // Sector times are sent as a JSON array of numbers, in list order.
        send(buildJsonObject { put("t", "vuelta"); put("ms", ms); put("sectores", JsonArray(sectores.map { JsonPrimitive(it) })); put("valida", valida) })
    }

    private fun send(o: JsonObject) { ws?.send(o.toString()) }

    /**
     * Every estado replaces the whole room state; other message types are ignored.
     */
    private fun apply(o: JsonObject) {
        if (o.str("t") != "estado") return
        // A missing race_lap resets the lap to 0 rather than keeping the old value.
        _raceLap.value = o.int("race_lap") ?: 0
        _banderaGeneral.value = o.str("general")
        // Entries whose key is not an integer, or whose value is not a primitive, are skipped.
        banderaIndividual.clear()
        (o["individual"] as? JsonObject)?.forEach { (k, v) -> k.toIntOrNull()?.let { n -> (v as? JsonPrimitive)?.content?.let { banderaIndividual[n] = it } } }
        val ps = o["pilots"]?.jsonArray.orEmpty().map { it.jsonObject }.map {
            // A missing pid becomes "", and a missing last_seen becomes the current time.
            LivePilot(it.str("pid") ?: "", it.str("nombre") ?: "", it.int("numero"), it.dbl("lat"), it.dbl("lon"),
                it.dbl("vel_kmh") ?: 0.0, it.long("best_ms"), it.long("last_ms"), it.long("last_seen") ?: System.currentTimeMillis())
        }
        // Drops pilots absent from this estado before upserting, e.g. map {a,b} with estado [b,c]
        // becomes {b,c}. If a pid repeats, the last entry wins.
        pilots.keys.retainAll(ps.map { it.pid }.toSet())
        ps.forEach { pilots[it.pid] = it }
        // Defaults: pos 0, laps 0, sector color "yellow", fastest false.
        _timing.value = o["board"]?.jsonArray.orEmpty().map { it.jsonObject }.map {
            LiveRow(it.int("pos") ?: 0, it.str("pid") ?: "", it.str("nombre") ?: "", it.int("numero"), it.int("laps") ?: 0,
                it.long("best_ms"), it.long("last_ms"), it.long("gap"), it.long("intv"),
                (it["sectors"] as? JsonArray).orEmpty().map { s -> s.jsonObject.let { x -> LiveSector(x.long("ms") ?: 0, x.str("color") ?: "yellow") } },
                it.str("estado"), it.int("mov") ?: 0, it.int("vel") ?: 0, (it["fastest"] as? JsonPrimitive)?.booleanOrNull ?: false)
        }
    }

    /**
     * Treats JSON null as missing, so str returns null rather than the text "null".
     */
    private fun JsonObject.prim(k: String): JsonPrimitive? = (this[k] as? JsonPrimitive)?.takeUnless { it is JsonNull }
    private fun JsonObject.str(k: String) = prim(k)?.content
    private fun JsonObject.int(k: String) = prim(k)?.intOrNull
    private fun JsonObject.long(k: String) = prim(k)?.longOrNull
    private fun JsonObject.dbl(k: String) = prim(k)?.doubleOrNull
    private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()

    /**
     * One OkHttpClient and one main-thread handler are shared by every LiveClient.
     */
    private companion object { val client = OkHttpClient(); val main = Handler(Looper.getMainLooper()) }
}
