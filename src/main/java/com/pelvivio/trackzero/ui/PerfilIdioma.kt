package com.pelvivio.trackzero.ui

import com.pelvivio.trackzero.App

/** Persiste el idioma elegido en el perfil (best-effort; falla en silencio). */
internal suspend fun saveIdioma(code: String) {
    // Any failure is swallowed, and the caller gets no signal.
    runCatching { App.api.updateMe(mapOf("idioma" to code)) }
}
