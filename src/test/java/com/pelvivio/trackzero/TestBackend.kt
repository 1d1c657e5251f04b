package com.pelvivio.trackzero

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.trackzero.data.api.EmailVerifyRequest
import com.pelvivio.trackzero.data.api.RegisterRequest
import kotlinx.coroutines.runBlocking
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

    /** Cuenta nueva verificada; deja su sesión guardada en la app. */
    fun newPilot(nombre: String): String = runBlocking {
        val email = "p${++n}.${System.nanoTime()}@test.com"
        App.api.register(RegisterRequest(email, "secreto1", nombre))
        App.api.verifyCode(EmailVerifyRequest(email, backend.lastCode(email)!!)).token!!.also { App.account.token = it }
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
