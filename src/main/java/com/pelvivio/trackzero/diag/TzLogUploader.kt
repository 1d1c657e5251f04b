package com.pelvivio.trackzero.diag

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.pelvivio.trackzero.App
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cola de envio de logs al backend. Si el envio falla, quedan
 * "pending" y se reintentan en la proxima llamada a [retry].
 */
object TzLogUploader {
    private const val PREFS = "tz_logs"
    private const val KEY = "pending"   // conjunto de "path|mode" aun no enviados
    /**
     * SupervisorJob keeps one failed launch from cancelling later retries.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val PLAIN = "text/plain".toMediaTypeOrNull()

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Copy the set, because the set returned by getStringSet must not be modified.
     */
    private fun pending(c: Context) =
        prefs(c).getStringSet(KEY, emptySet())?.toMutableSet() ?: mutableSetOf()
    private fun save(c: Context, s: Set<String>) {
        prefs(c).edit().putStringSet(KEY, s).apply()
    }

    /** Encola un archivo y lo intenta subir ahora mismo (si hay sesion). */
    fun upload(context: Context, file: File, mode: String) {
        val app = context.applicationContext
        if (!file.exists()) return
        // Read and save hold the lock that a retry's removal also holds, so neither overwrites the
        // other.
        synchronized(this) {
            val q = pending(app)
            // The queue is a set, so the same path and mode are queued once.
            q.add("${file.absolutePath}|$mode")
            save(app, q)
        }
        retry(app)
    }

    /** Reintenta todo lo pendiente. Barato si la cola esta vacia. */
    fun retry(context: Context) {
        val app = context.applicationContext
        // Without a token nothing is sent; the queue waits for a later call.
        if (App.account.token == null) return
        scope.launch {
            val q = pending(app)
            if (q.isEmpty()) return@launch
            val done = mutableSetOf<String>()
            val phone = "${Build.MANUFACTURER} ${Build.MODEL}"
            val tag = "41"
            for (entry in q) {
                // Split at the first "|" only; an entry without one gets mode "app".
                val sep = entry.split("|", limit = 2)
                val f = File(sep[0])
                val mode = sep.getOrNull(1) ?: "app"
                // A missing file can never be sent, so it leaves the queue.
                if (!f.exists()) { done.add(entry); continue }
                try {
                    val part = MultipartBody.Part.createFormData(
                        "file", f.name, f.asRequestBody(PLAIN))
                    App.api.uploadLog(
                        part,
                        phone.toRequestBody(PLAIN),
                        mode.toRequestBody(PLAIN),
                        tag.toRequestBody(PLAIN),
                    )
                    done.add(entry)
                } catch (e: Exception) {
                    // sin red / error temporal: queda en cola para el proximo reintento
                }
            }
            if (done.isNotEmpty()) {
                // Re-read the queue instead of reusing q, so entries queued while this upload ran
                // stay; only sent or vanished entries are removed.
                synchronized(this@TzLogUploader) { val left = pending(app); left.removeAll(done); save(app, left) }
            }
        }
    }
}
