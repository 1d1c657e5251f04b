/*
 * Checks the rules behind sign-in by calling them directly, without any UI. authError turns HTTP
 * and network failures into Spanish messages. Creds remembers and forgets the email and password,
 * and AccountStore keeps its secrets out of the plain preferences. LocaleManager picks the
 * language and falls back to Spanish.
 */
package com.pelvivio.trackzero

import com.pelvivio.trackzero.i18n.LocaleManager
import com.pelvivio.trackzero.ui.Creds
import com.pelvivio.trackzero.ui.authError
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

/** Reglas del acceso: mensajes de error, "Recordarme" e idioma por defecto. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    private lateinit var app: android.app.Application

    @Before fun setUp() { app = TestBackend.prepare() }

    /**
     * Builds a retrofit HttpException with the given status and JSON body, the way a failed API
     * call would throw it.
     */
    private fun http(code: Int, body: String = "{}") =
        HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))

    @Test fun authErrorMapsServerAndNetworkFailures() {
        assertEquals("Correo o contraseña incorrectos", authError(http(401)))
        assertEquals("Ese correo ya está registrado", authError(http(409)))
        // A 400 with an empty body maps to the bad-code message. A 400 that carries an error field
        // shows that text as is.
        assertEquals("Código incorrecto o vencido", authError(http(400)))
        assertEquals("La contraseña debe tener al menos 6 caracteres",
            authError(http(400, """{"error":"La contraseña debe tener al menos 6 caracteres"}""")))
        assertEquals("Error del servidor (500)", authError(http(500)))
        // Any IOException, here a refused connection, is reported as having no connection.
        assertEquals("Sin conexión con el servidor", authError(IOException("refused")))
    }

    @Test fun credsRememberAndForget() {
        // The stored email has its surrounding spaces trimmed.
        Creds.save(" ana@example.com ", "secreto1")
        assertEquals("ana@example.com", Creds.email(app))
        assertEquals("secreto1", App.account.savedPassword)
        Creds.clear()
        // After clear, the email reads back as empty, remember is off and no password is kept.
        assertEquals("", Creds.email(app))
        assertFalse(App.account.rememberCreds)
        assertEquals(null, App.account.savedPassword)
        // La contraseña recordada y el token se guardan cifrados, no en las preferencias en claro.
        val store = com.pelvivio.trackzero.data.AccountStore(app)
        store.savedPassword = "secreto1"; store.token = "tok-123"
        assertEquals("tok-123", store.token)
        // Every value in the plain tz_session preferences is joined into one string, so the test
        // can show that neither secret appears there.
        val enClaro = app.getSharedPreferences("tz_session", 0).all.values.joinToString()
        assertFalse("secreto1" in enClaro || "tok-123" in enClaro)
    }

    @Test fun localeFallsBackToSpanish() {
        assertEquals("es", LocaleManager.lang(app))
        LocaleManager.save(app, "xx")
        // An unknown code such as xx falls back to Spanish. A supported one such as ja is kept and
        // applied to the wrapped context's locale.
        assertEquals("es", LocaleManager.lang(app))
        LocaleManager.save(app, "ja")
        assertEquals("ja", LocaleManager.lang(app))
        assertEquals("ja", LocaleManager.wrap(app).resources.configuration.locales[0].language)
    }
}
