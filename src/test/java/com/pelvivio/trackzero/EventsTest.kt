/*
 * Covers the organizer's event tools from the home screen. One test creates an event with days,
 * sessions and categories and publishes it. Another manages an event in Mis eventos: registrants,
 * moving a pilot between categories, a refused delete, unpublishing and deleting. Every test logs
 * in as the seeded organizer first. Fixtures are built through App.api, and eventWithPilot
 * switches the session to a new pilot to join, then restores the organizer token. Each event card
 * carries one of each action button, so an event's actions are tapped by that event's index.
 */
package com.pelvivio.trackzero

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import com.pelvivio.trackzero.data.api.CategoriaReq
import com.pelvivio.trackzero.data.api.CreateEventoReq
import com.pelvivio.trackzero.data.api.DiaReq
import com.pelvivio.trackzero.data.api.JoinRequest
import com.pelvivio.trackzero.data.api.VehiculoBody
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J15 (mis eventos) y J16 (crear / editar un evento) con el organizador sembrado. */
@RunWith(RobolectricTestRunner::class)
class EventsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = TestBackend.closeAll()

    @Before fun setUp() { TestBackend.prepare(); loginOrg() }

    private fun loginOrg() { App.account.token = TestBackend.login("org@trackzero.test", "org12345") }
    /**
     * nth picks among all substring matches, and the click is fired as a semantics action on that
     * node.
     */
    private fun tap(text: String, nth: Int = 0) = rule.onAllNodesWithText(text, substring = true)[nth]
        .apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    private fun open(card: String) {
        TestBackend.launchMain()
        rule.waitForText(card)
        tap(card)
    }
    /** Posición de un evento en "Mis eventos" (cada tarjeta tiene una de cada acción). */
    private fun index(nombre: String) = rule.onAllNodesWithText("Editar ediciones", substring = true).fetchSemanticsNodes().indices
        .first { i -> runBlocking { App.api.misEventos().eventos[i].nombre } == nombre }

    /** Evento publicado con dos categorías y un piloto inscrito en la primera. */
    private fun eventWithPilot(nombre: String): Long = runBlocking {
        val r = App.api.crearEvento(CreateEventoReq(1, nombre, "track_day"))
        val eid = r.eventoId!!
        App.api.addCategoria(eid, CategoriaReq("Turismo", "auto")); App.api.addCategoria(eid, CategoriaReq("GT", "auto"))
        App.api.addDia(eid, DiaReq("2027-03-01", "practica"))
        App.api.actualizarEvento(eid, mapOf("estado" to "publicado"))
        // The organizer token is kept here because newPilot below moves the session to the pilot.
        val org = App.account.token
        TestBackend.newPilot("Inés")
        App.api.createVehiculo(VehiculoBody(nombre = "Golf", numero = "5"))
        val cat = App.api.eventoByNip(r.carreraNip!!).evento.categorias.first()
        // The join goes in as the pilot, with only NIP, vehicle and the first category, Turismo.
        App.api.joinByNip(JoinRequest(r.carreraNip!!, App.api.vehiculos().vehiculos[0].id, cat.id))
        // Restores the organizer session so the caller keeps acting as the organizer.
        App.account.token = org
        eid
    }

    @Test fun createEventWithDaysCategoriesAndPublish() {
        open("Crear evento")
        rule.waitForText("Autódromo Monterrey")
        // Index 1 takes the second node containing Crear evento, because that label appears more
        // than once on this screen.
        tap("Autódromo Monterrey"); type("Nombre del evento", "Copa Prueba"); tap("Crear evento", 1)
        rule.waitForText("NIP del evento")
        // A day added with no price is listed with $0. The next one, with 300 pesos typed, is
        // listed with $300.
        type("Fecha (AAAA-MM-DD)", "2027-02-01"); tap("Agregar día"); rule.waitForText("2027-02-01 · practica · $0")
        type("Fecha (AAAA-MM-DD)", "2027-02-02"); type("Precio (pesos)", "300"); tap("Agregar día"); rule.waitForText("2027-02-02 · practica · $300")
        // Taps the second node carrying the first day's label, then adds a session, which is
        // expected to be listed as Libre (practica).
        tap("2027-02-01 · practica · $0", 1); type("Nombre de la sesión", "Libre"); tap("Agregar sesión"); rule.waitForText("Libre (practica)")
        type("Nombre de la categoría", "Turismo"); tap("Agregar categoría"); rule.waitForText("Turismo · auto")
        type("Nombre de la categoría", "GT"); tap("Agregar categoría"); rule.waitForText("GT · auto")
        tap("Publicar evento")
        rule.waitForText("¡Evento publicado!")
        val e = runBlocking { App.api.misEventos().eventos.first { it.nombre == "Copa Prueba" } }
        assertEquals("publicado", e.estado)
        // Two categories and two days were added, and the server is expected to report 2 for each.
        assertEquals(2, e.categorias)
        assertEquals(2, e.edicionesCount)
    }

    @Test fun myEventsPanelMoveRefusedDeleteUnpublishAndDelete() {
        // Nombre propio de cada intento: un reintento de surefire no choca con el evento del anterior.
        val copa = "Copa Panel ${System.nanoTime() % 100_000}"
        eventWithPilot(copa)
        open("Mis eventos")
        rule.waitForText(copa)
        val i = index(copa)
        tap("Inscritos", i)
        rule.waitForText("#5 Inés · Golf")
        tap("Editar ediciones", i)
        rule.waitForText("#5 Inés · Turismo")
        tap("Borrar", 0)   // Turismo tiene a Inés
        rule.waitForText("No se borró: tiene pilotos")
        // Moving the pilot to GT empties Turismo, and the pilot's row then reads GT.
        tap("Mover a GT")
        rule.waitForText("Movido a GT")
        rule.waitForText("#5 Inés · GT")
        rule.onAllNodesWithText("← Volver")[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText(copa)
        tap("Despublicar", index(copa))
        // The server must show estado back at borrador before the delete is attempted.
        rule.waitUntil(5000) { runBlocking { App.api.misEventos().eventos.first { it.nombre == copa }.estado } == "borrador" }
        // index(copa) is looked up again before each tap instead of reusing i.
        tap("Borrar", index(copa)); rule.waitForText("¿Borrar “$copa”?")
        tap("Sí, borrar")
        rule.waitForText("Evento borrado")
        assertTrue(runBlocking { App.api.misEventos().eventos.none { it.nombre == copa } })
    }

    @Test fun failedRequestsReachTheMessage() {
        open("Mis eventos")
        rule.waitForText("Track Day Invierno")
        // With the backend offline, both Despublicar and Inscritos must end in an Error: message
        // on screen.
        TestBackend.backend.offline = true
        tap("Despublicar", 0)
        rule.waitForText("Error:")
        tap("Inscritos", 0)
        rule.waitUntil(5000) { rule.onAllNodesWithText("Error:", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
