package com.pelvivio.trackzero

import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.trackzero.data.api.EmailVerifyRequest
import com.pelvivio.trackzero.data.api.LoginRequest
import com.pelvivio.trackzero.data.api.RegisterRequest
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stub.backend.Backend
import java.io.File

/** Un stand-in del backend por JVM; la app se apunta a él antes de su primer App.init. */
object TestBackend {
    /** Lo que el stand-in escribe en su log. */
    val log = java.util.Collections.synchronizedList(mutableListOf<String>())
    val backend: Backend by lazy { Backend(log = { log += it }).start().also { it.seed(File("stubs/backend/seed.json")) } }

    private var n = 0
    private val open = mutableListOf<ActivityScenario<MainActivity>>()

    /** Abre la app como el lanzador del teléfono; se cierra al terminar la prueba. */
    fun launchMain(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { open += it }
    fun closeAll() { open.forEach { runCatching { it.close() } }; open.clear() }

    /** Token de una cuenta existente (entra por correo y contraseña). */
    fun login(email: String, pw: String): String = runBlocking { App.api.loginPassword(LoginRequest(email, pw)).token!! }

    /** Cuenta nueva verificada; deja su sesión guardada en la app. */
    fun newPilot(nombre: String): String = runBlocking {
        val email = "p${++n}.${System.nanoTime()}@test.com"
        App.api.register(RegisterRequest(email, "secreto1", nombre))
        App.api.verifyCode(EmailVerifyRequest(email, backend.lastCode(email)!!)).token!!.also { App.account.token = it }
    }

    /** Entrega los fixes del archivo (o los de [range]), con su hora simulada (columna 6: ms desde el anterior). */
    fun drive(app: Application, file: String, range: IntRange? = null) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var t = System.currentTimeMillis()
        File(file).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.let { if (range != null) it.slice(range) else it }.forEach { l ->
            val v = l.split(" ").map { it.toDouble() }
            t += v[5].toLong()
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = v[0]; longitude = v[1]; speed = v[2].toFloat(); bearing = v[3].toFloat(); accuracy = v[4].toFloat(); time = t
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun prepare(): Application {
        App.BACKEND_URL = backend.baseUrl
        App.WEATHER_URL = backend.baseUrl.removeSuffix("api/")
        backend.offline = false
        val app = ApplicationProvider.getApplicationContext<Application>()
        App.init(app)
        return app
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = true) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
