/*
 * Exercises the admin user panel and the lap review screen while logged in as the seeded dios
 * account, plus one direct call of BanToggleAction outside any screen. Panel tests create a fresh
 * pilot and open the card from the home screen. They then chain actions, each waiting for the row
 * text it should produce and cross-checking the backend through App.api. One test drives the
 * Compose main clock to show that only one search is sent, for the final text. Another switches
 * the backend offline to check that failures surface as an error message.
 */
package com.pelvivio.trackzero

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.pelvivio.trackzero.data.api.AdminUser
import com.pelvivio.trackzero.data.api.VueltaRequest
import com.pelvivio.trackzero.ui.BanToggleAction
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** J17 (panel de usuarios) y J21 (revisión de vueltas), como administrador. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = TestBackend.closeAll()

    @Before fun setUp() { TestBackend.prepare() }

    /**
     * loginDios runs after newPilot because newPilot leaves the session on the new pilot, as
     * CommerceTest's greetings show.
     */
    private fun loginDios() { App.account.token = TestBackend.login("dios@trackzero.test", "dios1234") }
    /**
     * Takes the first match, tries to scroll to it and ignores the failure when it is not in a
     * scroll container, then fires the click semantics action directly.
     */
    private fun tap(text: String, substring: Boolean = true) = rule.onAllNodesWithText(text, substring)[0]
        .apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Launches the app, waits until the card's text is shown, then taps it.
     */
    private fun open(card: String) { TestBackend.launchMain(); rule.waitForText(card); tap(card) }
    /**
     * Reads the row straight from the backend search; first throws if no user has that exact
     * nombre.
     */
    private fun user(nombre: String) = runBlocking { App.api.adminUsers(nombre).users.first { it.nombre == nombre } }

    @Test fun panelActionsChangeTheRow() {
        TestBackend.newPilot("Zoe Admin"); loginDios()
        open("Panel del Dios")
        rule.onNode(hasSetTextAction()).performTextReplacement("Zoe Admin")
        // Exactly one node containing @ means the search has narrowed the list to the new pilot's
        // single row.
        rule.waitUntil(5000) { rule.onAllNodesWithText("@", substring = true).fetchSemanticsNodes().size == 1 }
        tap("⬆ Premium"); rule.waitForText("PREMIUM")
        // Each action is confirmed by the text it produces before the next tap, so the actions run
        // one at a time in this order.
        tap("🔍 Mecánico"); rule.waitForText("confianza 1")
        tap("⬆ Confianza"); rule.waitForText("· mecánico")
        tap("Marcar #1"); rule.waitForText("FUNDADOR")
        tap("Suspender 7 días"); rule.waitForText("SUSPENDIDO hasta")
        tap("Quitar suspensión"); rule.waitForText("Suspensión quitada")
        // Lifting the suspension must null suspendidoHasta on the server, not only change the
        // label.
        assertEquals(null, user("Zoe Admin").suspendidoHasta)
        tap("Regalar pases")
        rule.onNode(hasSetTextAction() and hasText("Cantidad")).performTextReplacement("2")
        tap("Regalar", substring = false); rule.waitForText("2 pase(s) regalados a Zoe Admin")
        tap("🔒 Bloquear"); rule.waitForText("BLOQUEADO")
        val u = user("Zoe Admin")
        // After all the toggles, the server row must show premium, founder, banned as 1 and
        // modoMecanico "full" together.
        assertTrue(u.premium && u.esFundador && u.banned == 1 && u.modoMecanico == "full")
        tap("Borrar cuenta"); rule.waitForText("¿Borrar a Zoe Admin?")
        tap("Sí, borrar"); rule.waitForText("Usuario borrado")
        assertTrue(runBlocking { App.api.adminUsers("Zoe Admin").users.isEmpty() })
    }

    @Test fun searchWaitsForTypingToStop() {
        loginDios()
        open("Panel del Dios")
        rule.waitForText("dios@trackzero.test")
        // With autoAdvance off, only advanceTimeBy moves Compose time. The four edits therefore
        // land 100 ms apart, and the final 1000 ms step is where the test expects the single
        // search to go out.
        rule.mainClock.autoAdvance = false
        // Clearing the log first keeps the panel's initial load out of the search count.
        TestBackend.log.clear()
        listOf("p", "pi", "pil", "pilo").forEach {
            rule.onNode(hasSetTextAction()).performTextReplacement(it)
            rule.mainClock.advanceTimeBy(100)
        }
        rule.mainClock.advanceTimeBy(1000)
        rule.mainClock.autoAdvance = true
        rule.waitUntil(5000) { TestBackend.log.any { it.startsWith("búsqueda") } }
        rule.waitForIdle()
        assertEquals(listOf("búsqueda de usuarios: \"pilo\""), TestBackend.log.filter { it.startsWith("búsqueda") })
    }

    @Test fun refusedForNonAdminAndErrorsShownInMsg() {
        TestBackend.newPilot("Sin Permiso")
        val msg = mutableStateOf<String?>(null)
        // The session belongs to a new non-admin pilot, so invoking the action for AdminUser(1) is
        // expected to come back with HTTP 403 in msg.
        BanToggleAction(MainScope(), AdminUser(1), false, msg, mutableStateOf(false), mutableStateOf(""), mutableStateOf(emptyList())).invoke()
        val end = System.currentTimeMillis() + 5000
        // The loop idles Robolectric's main looper in 20 ms steps so the MainScope coroutine can
        // post its result. It gives up after 5 seconds.
        while (msg.value == null && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertTrue(msg.value!!.startsWith("Error: HTTP 403"))
    }

    @Test fun reviewFlipsALapAndShowsErrors() {
        TestBackend.newPilot("Vera Vueltas")
        // Saves a lap of 83456 ms as the new pilot. The review screen shows it as 1:23.456, that
        // is 83 s plus 456 ms.
        runBlocking { App.api.saveLap(VueltaRequest(1, 0, 83_456, 3)) }
        loginDios()
        open("Revisión de vueltas")
        rule.waitForText("V3 · 1:23.456 · Vera Vueltas")
        tap("Marcar inválida")
        rule.waitForText("INVÁLIDA")
        // valida 0 on the server confirms that the lap was flipped to invalid.
        assertEquals(0, runBlocking { App.api.vueltasRevision().vueltas.first { it.piloto == "Vera Vueltas" }.valida })
        // With the backend offline, the next flip must fail and show an Error: message on screen.
        TestBackend.backend.offline = true
        rule.onAllNodesWithText("Marcar válida")[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("Error:")
    }
}
