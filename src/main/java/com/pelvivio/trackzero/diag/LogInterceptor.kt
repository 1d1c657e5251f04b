package com.pelvivio.trackzero.diag

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Loguea cada llamada HTTP (método, ruta, código, tiempo) y los errores de red.
 * No registra cuerpos — solo la línea de la solicitud.
 */
class LogInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val path = req.url.encodedPath + (req.url.encodedQuery?.let { "?$it" } ?: "")
        if (path.contains("/logs/")) return chain.proceed(req)   // las rutas de /logs/ no se registran
        val t0 = System.currentTimeMillis()
        try {
            val res = chain.proceed(req)
            // api() logs at DEBUG, so successful calls appear only in verbose mode.
            TzLog.api("${req.method} $path → ${res.code} (${System.currentTimeMillis() - t0} ms)")
            return res
        } catch (e: Exception) {
            // Failures log at ERROR, so they are always kept, and the exception is rethrown
            // unchanged to the caller.
            TzLog.error("API", "${req.method} $path ✗ ${e.javaClass.simpleName}: ${e.message} (${System.currentTimeMillis() - t0} ms)")
            throw e
        }
    }
}
