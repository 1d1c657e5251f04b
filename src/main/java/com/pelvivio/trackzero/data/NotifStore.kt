package com.pelvivio.trackzero.data

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

/** Historial de notificaciones guardado en el celular (notifs.json), la más reciente primero. */
object NotifStore {
    /** Una notificación registrada con su título, cuerpo y hora de llegada (ms). */
    @Serializable data class Notif(val title: String, val body: String, val ts: Long)

    private val json = Json { ignoreUnknownKeys = true }
    private val ser = ListSerializer(Notif.serializer())

    private fun file(c: Context) = File(c.applicationContext.filesDir, "notifs.json")

    /**
     * Serializes the read-modify-write so concurrent adds don't drop each other's entry.
     */
    @Synchronized
    fun add(c: Context, title: String, body: String) {
        val list = all(c).toMutableList()
        list.add(0, Notif(title, body, System.currentTimeMillis()))
        while (list.size > 100) list.removeAt(list.size - 1)      // no crecer de más
        // A failed write is ignored and the new entry is lost.
        runCatching { file(c).writeText(json.encodeToString(ser, list)) }
    }

    /**
     * A missing, unreadable or corrupt file yields an empty list, so the next add overwrites it.
     */
    fun all(c: Context): List<Notif> = runCatching {
        val f = file(c)
        if (!f.exists()) emptyList() else json.decodeFromString(ser, f.readText())
    }.getOrDefault(emptyList())

    fun clear(c: Context) { runCatching { file(c).delete() } }
}
