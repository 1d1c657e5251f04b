/*
 * Drives the app's screens end to end under Robolectric through a Compose test rule: it records a
 * track from a file of GPS fixes, marks the finish and two sectors on the map, saves it, races it
 * and checks the ranking, then creates a track by coordinates and deletes it. The helpers find
 * nodes by visible text, fill text fields by their label, and click map coordinates by turning
 * them into pixels with the camera the map puts in its semantics. Each step waits for text from
 * the screen before it acts, so the steps must run in this order. TestBackend.prepare runs before
 * each test and closeAll after it.
 */
package com.pelvivio.trackzero

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.MapCamera
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J18–J20: grabar una pista, marcarla en el editor, encontrarla en el ranking y correrla; crear otra a mano y borrarla. */
@RunWith(RobolectricTestRunner::class)
class TracksTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var app: android.app.Application
    private val fixes = "stubs/gps/hermanos-rodriguez.txt"

    @After fun tearDown() = TestBackend.closeAll()

    @Before fun setUp() {
        app = TestBackend.prepare()
        // Location permissions are granted before the app starts, so recording with GPS can begin
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Clicks the first node containing the text, or the last one when an earlier node also
     * contains it. performScrollTo throws when the node has no scrollable parent, so it is wrapped
     * in runCatching and the click still happens.
     */
    private fun tap(text: String, last: Boolean = false) { rule.waitForText(text); rule.onAllNodesWithText(text, substring = true)
        .let { it[if (last) it.fetchSemanticsNodes().size - 1 else 0] }.apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick) }
    /**
     * Matches editable fields whose text includes the label, then replaces all of their content.
     */
    private fun type(label: String, text: String) = rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].performTextReplacement(text)
    private fun mapTap(lat: Double, lon: Double) {
        val map = rule.onNode(hasContentDescription("Mapa"))
        val node = map.fetchSemanticsNode()
        // The pixel comes from the MapCamera key in the map node's semantics and the node's size,
        // so the click lands on the given latitude and longitude.
        map.performTouchInput { click(node.config[MapCamera].toScreen(LatLng(lat, lon), node.size)) }
    }
    private fun back() = rule.onAllNodesWithText("← Volver")[0].performSemanticsAction(SemanticsActions.OnClick)

    @Test fun recordEditRankRaceAndDelete() {
        TestBackend.newPilot("Tomás Trazo")
        TestBackend.launchMain()
        tap("Crear pista"); tap("Grabar con GPS")
        type("Nombre", "Óvalo Grabado")
        // Only the fixes in the range 0..84 are fed while recording, and then recording stops.
        tap("⏺ Grabar"); rule.waitForText("⏹ Detener"); TestBackend.drive(app, fixes, 0..84); tap("⏹ Detener")
        tap("Crear pista", last = true)
        rule.waitForText("Editor · Óvalo Grabado")
        tap("🏁 Meta"); mapTap(19.40559, -99.085969)
        tap("📍 Sectores"); mapTap(19.40156, -99.09243); mapTap(19.40545, -99.0937)
        // The status line confirms one finish line and two sector lines before saving.
        rule.waitForText("meta ✓ · 2 sectores")
        tap("💾 Guardar"); rule.waitForText("Guardado ✓")
        back(); back()
        // La pista guardada se corre y su vuelta llega al ranking.
        tap("Entrenar"); tap("Óvalo Grabado"); tap("Entrar a pista")
        // Two sector lines split the lap into three sectors, so the timer screen starts at "Sector
        // 1/3". After that the whole fix file is driven.
        rule.waitForText("Sector 1/3"); TestBackend.drive(app, fixes)
        // Waits for four laps and for one lap flagged invalid as fuera_de_pista.
        rule.waitForText("Vueltas 4"); rule.waitForText("INVÁLIDA: fuera_de_pista")
        back(); back(); back()
        tap("Ranking"); type("Buscar pista", "Óvalo"); tap("Óvalo Grabado")
        // Expects the pilot in first place with a best time that starts with 1:2.
        rule.waitForText("1. Tomás Trazo  1:2")
        back()
        // Otra a mano, por coordenadas; borrada ya no aparece.
        tap("Crear pista"); tap("Manual")
        type("Nombre", "Pista Borrable"); type("Latitud", "20.5"); type("Longitud", "-100.4")
        tap("Crear pista", last = true); rule.waitForText("Editor · Pista Borrable")
        tap("🗑️ Borrar pista"); tap("Sí, borrar")
        rule.waitForText("✍️ Manual"); back()
        tap("Ranking"); type("Buscar pista", "Borrable")
        rule.waitForText("Óvalo Grabado")
        // The deleted track's name must no longer appear in any node.
        assertTrue(rule.onAllNodesWithText("Pista Borrable").fetchSemanticsNodes().isEmpty())
    }
}
