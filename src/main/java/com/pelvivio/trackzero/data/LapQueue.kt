package com.pelvivio.trackzero.data

import android.content.Context
import com.pelvivio.trackzero.data.api.ApiService
import com.pelvivio.trackzero.data.api.VueltaRequest
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Cola persistente de vueltas pendientes. Las vueltas que no se pudieron subir
 * se guardan aquí (archivo JSON en el directorio de archivos de la app) en vez
 * de perderse, y se suben en orden (FIFO) con [flush]. Conserva el orden original.
 */
object LapQueue {
    private val json = Json { ignoreUnknownKeys = true }
    private var file: File? = null
    private val flushing = Mutex()

    fun init(context: Context) {
        // Only the first call sets the file. Until then, reads are empty and writes do nothing.
        if (file == null) file = File(context.applicationContext.filesDir, "pending_laps.json")
    }

    /**
     * A missing or unreadable file yields an empty list, so the next write replaces it.
     */
    @Synchronized private fun read(): MutableList<VueltaRequest> = try {
        val f = file
        if (f != null && f.exists()) json.decodeFromString(f.readText()) else mutableListOf()
    } catch (_: Exception) { mutableListOf() }

    /**
     * Written beside the file and renamed over it, so a failed write (full storage) keeps the
     * previous queue whole. Returns whether the list was stored.
     */
    @Synchronized private fun write(list: List<VueltaRequest>): Boolean {
        val f = file ?: return false
        return try { File(f.path + ".tmp").run { writeText(json.encodeToString(list)); renameTo(f) } } catch (_: Exception) { false }
    }

    /** Devuelve false si la vuelta no se pudo guardar en la cola. */
    @Synchronized fun add(req: VueltaRequest): Boolean { val l = read(); l.add(req); return write(l) }

    fun getPendingCount(): Int = read().size

    /** Intenta subir todas las pendientes en orden. Devuelve cuántas se subieron. */
    suspend fun flush(api: ApiService): Int = flushing.withLock {
        // One flush at a time: two overlapping flushes would both send the laps they read.
        val list = read()
        if (list.isEmpty()) return@withLock 0
        val remaining = mutableListOf<VueltaRequest>()
        var ok = 0
        for (r in list) {
            // A failed lap does not stop the loop. Later laps are still tried, and only the
            // failures are kept, in their original order.
            try { api.saveLap(r); ok++ } catch (_: Exception) { remaining.add(r) }
        }
        // Laps queued while this flush ran were appended after the ones it read, so they stay.
        keep(list.size, remaining)
        ok
    }

    @Synchronized private fun keep(readCount: Int, remaining: List<VueltaRequest>) { write(remaining + read().drop(readCount)) }
}
