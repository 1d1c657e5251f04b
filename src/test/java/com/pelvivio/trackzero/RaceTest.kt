/*
 * Goes from the track list to the pre-race screen and onto the track, replaying a GPS file through
 * the shadow LocationManager. It then checks the laps the app uploaded, the telemetry screen, the
 * PDF handed to a share chooser and the best lap shown on the way back.
 */
package com.pelvivio.trackzero

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J10–J12: de la lista de pistas a la antesala y a la carrera, con los fixes GPS del archivo de prueba. */
@RunWith(RobolectricTestRunner::class)
class RaceTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var app: android.app.Application

    @After fun tearDown() = TestBackend.closeAll()

    @Before fun setUp() {
        app = TestBackend.prepare()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Unlike the other screens' helpers, this one does not wait; every call is preceded by its own
     * waitForText.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text, substring = true)[0]
        .apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)

    @Test fun trackPickerAntesalaAndRaceUploadLaps() {
        TestBackend.newPilot("Rita Race")
        TestBackend.launchMain()
        rule.waitForText("Entrenar"); tap("Entrenar")
        rule.waitForText("Autódromo Hermanos Rodríguez"); tap("Autódromo Hermanos Rodríguez")
        rule.waitForText("LISTO PARA RODAR")
        rule.waitForText("22°C · viento 7 km/h")
        tap("Entrar a pista")
        rule.waitForText("Sector 1/3")
        TestBackend.drive(app, "stubs/gps/hermanos-rodriguez.txt")
        // The file holds four laps; the third leaves the track.
        rule.waitForText("Vueltas 4")
        rule.waitForText("INVÁLIDA: fuera_de_pista")
        rule.waitForText("Vuelta 4 guardada")
        // Laps upload in the background, so the server is polled until at least four are stored
        // under the same id queried below.
        rule.waitUntil(5000) { kotlinx.coroutines.runBlocking { App.api.myLaps(11).vueltas.size } >= 4 }
        val mine = kotlinx.coroutines.runBlocking { App.api.myLaps(11) }
        assertEquals(listOf(1, 2, 3, 4), mine.vueltas.map { it.numeroVuelta })
        // The 0 for lap 3 matches the "INVÁLIDA: fuera_de_pista" message shown during the run.
        assertEquals(listOf(1, 1, 0, 1), mine.vueltas.map { it.valida })
        rule.waitForText("pits 0:04.000")
        // J12: telemetría de la última vuelta y su PDF compartido.
        tap("▸ telemetría"); rule.waitForText("Δ vs ref")
        rule.waitForText("Récord 1:23.988")   // el récord de la pista, el de la antesala
        tap("PDF"); rule.waitForText("PDF generado ✓")
        // Sharing the PDF starts an ACTION_CHOOSER intent instead of a specific app.
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(File(app.cacheDir, "pdfs").listFiles()!!.any { it.name.endsWith(".pdf") })
        // Two back steps lead out of the telemetry to the screen that shows "TU MEJOR".
        rule.onAllNodesWithText("← Volver")[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.onAllNodesWithText("← Volver")[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("TU MEJOR")
        rule.waitForText("1:23.988")
        // 1:23.988 is 83_988 ms, inside the allowed 83_900..84_100.
        assertTrue(mine.best!!.tiempoMs in 83_900..84_100)
    }
}
