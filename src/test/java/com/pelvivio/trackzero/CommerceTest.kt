/*
 * Drives the pilot's garage and paid flows from the home screen: vehicles, joining an event by NIP
 * with its waiver, track-day passes, and tickets. Each test creates its own pilot with newPilot,
 * which leaves the session on that pilot, and seeds what it needs through App.api before
 * launching. The tests expect a PaymentSheet to end cancelled unless completeNextForTest was
 * called just before. Results are checked both on screen and through the API.
 */
package com.pelvivio.trackzero

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelvivio.trackzero.data.api.CategoriaReq
import com.pelvivio.trackzero.data.api.CreateEventoReq
import com.pelvivio.trackzero.data.api.DiaReq
import com.pelvivio.trackzero.data.api.SesionReq
import com.pelvivio.trackzero.data.api.VehiculoBody
import com.stripe.android.paymentsheet.PaymentSheet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J6–J9 desde la portada: garage, unirse por NIP (deslinde 409), pases y tickets con el stand-in de pago. */
@RunWith(RobolectricTestRunner::class)
class CommerceTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = TestBackend.closeAll()

    @Before fun setUp() { TestBackend.prepare() }

    /**
     * Waiting for the greeting with the pilot's name makes sure the home screen is loaded before
     * the card is tapped.
     */
    private fun open(card: String, nombre: String) {
        TestBackend.launchMain()
        rule.waitForText("Hola, $nombre")
        tap(card)
    }
    /**
     * Matches by substring and taps the last match, so a label that also appears earlier resolves
     * to the later node. Scroll failures are ignored for nodes outside a scroll container.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text, substring = true).let { it[it.fetchSemanticsNodes().size - 1] }
        .apply { runCatching { performScrollTo() } }.performClick()
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    /**
     * Creates a vehicle through the API for the current session, skipping the garage form.
     */
    private fun addCar(nombre: String, numero: String) = runBlocking { App.api.createVehiculo(VehiculoBody(nombre = nombre, numero = numero)) }
    // Inscribe al piloto (con deslinde) en el evento sembrado.
    private fun joinSeeded() = runBlocking {
        // Uses the pilot's first vehicle and the event's first category. The waiver is marked
        // accepted because the seeded event asks for one, as the UI join test shows.
        App.api.joinByNip(com.pelvivio.trackzero.data.api.JoinRequest("482910", App.api.vehiculos().vehiculos[0].id,
            App.api.eventoByNip("482910").evento.categorias[0].id, waiverAceptado = true))
    }

    @Test fun garageCreatesEditsAndDeletes() {
        TestBackend.newPilot("Gara")
        open("Garage", "Gara")
        rule.waitForText("Sin vehículos")
        // Card labels join the name and the number with two spaces, which is the text the next
        // waits look for.
        tap("+ Nuevo"); type("Nombre", "Civic"); type("Número", "12"); tap("Guardar")
        rule.waitForText("Civic  #12")
        tap("Civic  #12"); type("Nombre", "Civic Si"); tap("Guardar")
        rule.waitForText("Civic Si  #12")
        assertEquals("Civic Si", runBlocking { App.api.vehiculos().vehiculos.single().nombre })
        // Otra tarjeta tocada mientras se edita: el formulario toma sus datos y guarda los suyos.
        tap("+ Nuevo"); type("Nombre", "Kart"); type("Número", "3"); tap("Guardar")
        rule.waitForText("Kart  #3")
        tap("Civic Si  #12"); tap("Kart  #3"); tap("Guardar")
        rule.waitForText("+ Nuevo")
        // The list must read Civic Si then Kart, so switching cards mid-edit did not write one
        // car's data over the other.
        assertEquals(listOf("Civic Si", "Kart"), runBlocking { App.api.vehiculos().vehiculos.map { it.nombre } })
        // Borrar is tapped on the last card. Waiting until one Borrar node remains confirms the
        // first deletion before the second tap.
        tap("Borrar"); rule.waitUntil(5000) { rule.onAllNodesWithText("Borrar").fetchSemanticsNodes().size == 1 }
        tap("Borrar"); rule.waitForText("Sin vehículos")
    }

    @Test fun joinByNipAsksForWaiverThenJoins() {
        // Un segundo evento publicado, sin deslinde y con una sesión.
        App.account.token = TestBackend.login("org@trackzero.test", "org12345")
        // Logged in as the organizer, this builds a second published event with one category, one
        // day and one session, and returns its NIP.
        val otro = runBlocking {
            val r = App.api.crearEvento(CreateEventoReq(1, "Evento Dos", "track_day")); val e = r.eventoId!!
            App.api.addCategoria(e, CategoriaReq("Unica", "auto"))
            App.api.addSesion(e, SesionReq(App.api.addDia(e, DiaReq("2027-02-01", "practica")).diaId!!, "practica"))
            App.api.actualizarEvento(e, mapOf("estado" to "publicado")); r.carreraNip!!
        }
        // newPilot moves the session to the new pilot, so addCar puts the car in that pilot's
        // garage.
        TestBackend.newPilot("Juana"); addCar("Miata", "7")
        open("Unirse con NIP", "Juana")
        type("NIP del evento", "000001"); tap("Buscar evento")
        // An unknown NIP must show the not-found message before the real searches.
        rule.waitForText("NIP no encontrado")
        // buscar waits for the Buscar evento label before tapping, then for the event name, so
        // each search has finished before the next step.
        fun buscar(nip: String, nombre: String) { type("NIP del evento", nip); rule.waitForText("Buscar evento"); tap("Buscar evento"); rule.waitForText(nombre) }
        fun hay(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        buscar("482910", "Track Day Invierno")
        // The first Unirse without the waiver ticked only brings up the prompt; the toggle is
        // ticked afterwards.
        tap("Expertos"); rule.onNodeWithText("Unirse").performScrollTo().performClick()
        rule.waitForText("Acepta el deslinde")
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // Otro evento buscado: el deslinde aceptado del anterior no pasa a él.
        buscar(otro, "Evento Dos")
        assertFalse(hay("Deslinde de responsabilidad"))
        // Back on the first event the waiver has to be accepted again, so Unirse prompts once
        // more.
        buscar("482910", "Track Day Invierno")
        tap("Expertos"); rule.onNodeWithText("Unirse").performScrollTo().performClick()
        rule.waitForText("Acepta el deslinde")
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Unirse").performScrollTo().performClick()
        rule.waitForText("Inscrito a Track Day Invierno · Expertos")
        // El atajo a correr es del evento inscrito: buscar otro lo quita hasta inscribirse en él.
        buscar(otro, "Evento Dos")
        assertFalse(hay("Entrar a correr ahora"))
        // The second event has no waiver, so a single Unirse joins it.
        rule.onNodeWithText("Unirse").performScrollTo().performClick()
        rule.waitForText("Inscrito a Evento Dos · Unica")
        tap("Entrar a correr ahora")
        rule.waitForText("Sala en vivo")
    }

    @Test fun passesFreeDayAtOncePaidDayThroughSheet() {
        // The pilot needs a car and a joined event before the pass screen lists that event.
        TestBackend.newPilot("Pablo"); addCar("Kart", "3"); joinSeeded()
        open("Pases / Pagos", "Pablo")
        rule.waitForText("Track Day Invierno · Principiantes")
        tap("Track Day Invierno · Principiantes")
        rule.waitForText("Obtener")
        // The first day is free, so Obtener gives a ready pass without any sheet.
        tap("Obtener")
        rule.waitForText("Pase listo (día gratis)")
        // Paying without arming completion ends cancelled. After completeNextForTest the same tap
        // confirms the payment, and two PAGADO labels are expected.
        tap("Pagar")
        rule.waitForText("Pago cancelado")
        PaymentSheet.completeNextForTest()
        tap("Pagar")
        rule.waitForText("Pago confirmado")
        rule.waitUntil(5000) { rule.onAllNodesWithText("PAGADO").fetchSemanticsNodes().size == 2 }
        PaymentSheet.completeNextForTest()
        // The test payment also goes through a sheet, so completion is armed before it as well.
        tap("Pago de prueba")
        rule.waitForText("Pago de prueba completado")
    }

    @Test fun ticketsBoughtAfterCompletedSheet() {
        TestBackend.newPilot("Tina")
        open("Tickets", "Tina")
        // The count starts at 0. Each completed purchase, the regular one and the test one, adds
        // one, ending at 2 both on screen and on the server.
        rule.waitForText("Disponibles: 0")
        tap("Comprar 1 ticket")
        rule.waitForText("Pago cancelado")
        PaymentSheet.completeNextForTest()
        tap("Comprar 1 ticket")
        rule.waitForText("Pago completado")
        rule.waitForText("Disponibles: 1")
        PaymentSheet.completeNextForTest()
        tap("Compra de prueba")
        rule.waitForText("Disponibles: 2")
        assertTrue(runBlocking { App.api.tickets().disponibles } == 2)
    }
}
