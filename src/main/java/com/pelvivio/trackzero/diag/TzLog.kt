package com.pelvivio.trackzero.diag

import android.content.Context
import android.os.Build
import com.pelvivio.trackzero.BuildConfig
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Bitácora de la app. Escribe "sesiones" de texto en la carpeta "logs" de los archivos externos de la app.
 *
 * Modos:
 *  - APP     → se abre al iniciar la app.
 *  - RACE    → al empezar la carrera se cierra y sube la sesión anterior y se abre una nueva;
 *              GPS y carrera se registran siempre, sin filtro de nivel.
 *
 * Toda entrada lleva hora y en qué pantalla del flujo ocurrió.
 */
object TzLog {

    @Volatile private var appCtx: Context? = null
    @Volatile private var writer: BufferedWriter? = null
    @Volatile private var current: File? = null
    /**
     * Labels the upload in beginRace. It is read there before open() replaces it.
     */
    @Volatile private var mode: String = "app"       // "app" | "race"
    @Volatile private var user: String = "anon"
    @Volatile private var deviceId: String = "?"
    @Volatile private var screen: String = "-"
    /**
     * Counts non-urgent lines since the last flush. It is only touched under ioLock.
     */
    @Volatile private var sinceFlush = 0
    private val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val fileStamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
    private val ioLock = Any()
    enum class L { DEBUG, INFO, WARN, ERROR }

    /**
     * Modo detallado: si está activo, también se registran las entradas DEBUG.
     * Por defecto sigue al modo de compilación (BuildConfig.DEBUG).
     */
    @Volatile var verbose: Boolean = BuildConfig.DEBUG

    fun init(context: Context, user: String, deviceId: String) {
        appCtx = context.applicationContext
        this.user = user.ifBlank { "anon" }
        this.deviceId = deviceId
        open("app")

        // Chains to the previous handler so the normal crash handling still runs after the crash
        // is logged and flushed.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                error("CRASH", "hilo=${t.name} ${e.javaClass.simpleName}: ${e.message}\n${e.stackTraceToString()}")
                flush()
            } catch (_: Exception) {}
            prev?.uncaughtException(t, e)
        }
        info("APP", "init user=$user device=$deviceId v41 ${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE}")
    }

    /**
     * Returns null before init(), which makes open() a no-op.
     */
    fun dir(): File? = appCtx?.let { File(it.getExternalFilesDir(null), "logs").apply { mkdirs() } }

    @Synchronized private fun open(newMode: String) {
        val d = dir() ?: return
        try {
            // For example "sesion_<yyyyMMdd-HHmmss>_race.txt".
            val f = File(d, "sesion_${fileStamp.format(Date())}_$newMode.txt")
            val w = BufferedWriter(FileWriter(f))
            w.write("=== TrackZero LOG (${newMode.uppercase()}) ===\n")
            w.write("inicio: ${SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(Date())}\n")
            w.write("usuario: $user · device_id: $deviceId\n")
            w.write("equipo: ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
            w.write("version app: v41 (41)\n")
            w.write("=====================================\n"); w.flush()
            // The header is written before the writer is published, so entries always follow it.
            // On any failure the old writer, possibly null, is kept.
            synchronized(ioLock) { writer = w; current = f; mode = newMode }
        } catch (_: Exception) { }
    }

    /** Registra la pantalla actual; toda línea lleva esta etiqueta. */
    fun setScreen(name: String) { if (name != screen) { screen = name; info("NAV", "→ $name") } }

    /** Entrada genérica con nivel. */
    fun log(level: L, tag: String, msg: String) {
        // Las entradas DEBUG solo se registran en modo detallado.
        if (!verbose && level == L.DEBUG) return
        // Only log() applies the verbose filter. write() records every level.
        write(level, tag, msg)
    }
    private fun write(level: L, tag: String, msg: String) {
        synchronized(ioLock) {
            try {
                // With no writer (before init, or between finalize and open) the entry is dropped.
                val w = writer ?: return
                // For example "14:05:09.123 W/API [Mapa] msg".
                w.write("${ts.format(Date())} ${level.name.first()}/$tag [$screen] $msg")
                w.newLine()
                // WARN y ERROR se guardan de inmediato; el resto se guarda cada 12 entradas.
                if (level == L.WARN || level == L.ERROR) { w.flush(); sinceFlush = 0 }
                else { sinceFlush++; if (sinceFlush >= 12) { w.flush(); sinceFlush = 0 } }
            } catch (_: Exception) {}
        }
    }

    // Atajos por nivel
    fun debug(tag: String, m: String) = log(L.DEBUG, tag, m)
    fun info(tag: String, m: String)  = log(L.INFO, tag, m)
    fun warn(tag: String, m: String)  = log(L.WARN, tag, m)
    fun error(tag: String, m: String) = log(L.ERROR, tag, m)

    // Atajos por categoría (mapean al nivel que corresponde)
    fun ui(action: String) = log(L.INFO, "UI", action)
    fun api(line: String) = log(L.DEBUG, "API", line)       // detalle → solo en detallado
    /**
     * Calls write() directly to bypass the DEBUG filter.
     */
    fun gps(line: String) = write(L.INFO, "GPS", line)      // siempre se guarda
    fun race(line: String) = write(L.INFO, "RACE", line)    // siempre se guarda
    fun socket(line: String) = log(L.INFO, "SOCKET", line)
    fun sync(line: String) = log(L.INFO, "SYNC", line)
    fun pay(line: String) = log(L.INFO, "PAY", line)
    fun perm(line: String) = log(L.INFO, "PERM", line)

    /** Fuerza guardado a disco. */
    fun flush() { synchronized(ioLock) { try { writer?.flush() } catch (_: Exception) {} } }

    /** Cierra el segmento actual y devuelve su archivo (o null). */
    @Synchronized private fun finalizeCurrent(): File? {
        // current is not cleared, so uploadCurrent() can still return the closed file.
        val f = current
        synchronized(ioLock) {
            try {
                writer?.write("--- fin segmento ${ts.format(Date())} ---\n")
                writer?.flush()
                writer?.close()
            } catch (_: Exception) {}
            // Cleared even if close fails, so later writes are dropped instead of hitting a closed
            // stream.
            writer = null
        }
        return f
    }

    /** Inicia la carrera: cierra y sube la sesión actual y abre una nueva de carrera. */
    fun beginRace(autodromo: String) {
        // Finalizing first makes the file complete before upload. mode still names the previous
        // session until open() runs.
        val prev = finalizeCurrent()
        appCtx?.let { c -> if (prev != null) TzLogUploader.upload(c, prev, mode) }
        open("race")
        race("=== INICIO CARRERA · $autodromo ===")
    }

    /** Cierra la sesión de carrera y sube su segmento. Vuelve a sesión normal. */
    fun endRace() {
        // Written before finalizing so the marker lands in the race file.
        race("=== FIN CARRERA ===")
        val f = finalizeCurrent()
        appCtx?.let { c -> if (f != null) TzLogUploader.upload(c, f, "race") }
        open("app")
    }

    /** Sube el segmento actual. */
    fun uploadCurrent() {
        // Flushes so buffered lines reach the uploaded file. The writer stays open and keeps
        // appending.
        flush()
        val c = appCtx ?: return
        val f = current ?: return
        TzLogUploader.upload(c, f, mode)
    }
}
