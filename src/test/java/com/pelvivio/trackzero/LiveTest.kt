/*
 * Runs the live room end to end. One phone uses the Compose UI: it joins through the event NIP
 * flow and drives laps from a GPS file. Other phones are LiveClient instances with no screen, each
 * connected to the same room id with its own token and showing its own timing, pilots and flag
 * state. Tests mix UI taps, direct client sends and polling until the clients' state matches,
 * because a client only updates when the main looper runs. Location permissions are granted before
 * any screen starts, and tearDown disconnects every client made through phone and closes every
 * launched activity.
 */
package com.pelvivio.trackzero

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.pelvivio.trackzero.data.api.JoinRequest
import com.pelvivio.trackzero.data.api.VehiculoBody
import com.pelvivio.trackzero.live.LiveClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J13–J14: la sala en vivo del stand-in, el timing en vivo, las banderas y control de carrera. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    /**
     * An empty rule, because activities are started by TestBackend.launchMain rather than by the
     * rule itself.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var app: android.app.Application
    /**
     * Every client made by phone is kept here so tearDown can disconnect it; otherwise its
     * connection would stay open in the room while later tests run.
     */
    private val clients = mutableListOf<LiveClient>()

    @Before fun setUp() {
        app = TestBackend.prepare()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
    /**
     * Clients are disconnected before activities close. Each close is wrapped in
     * TestBackend.closeAll, so one failing close does not skip the rest.
     */
    @After fun tearDown() { clients.forEach { it.disconnect() }; TestBackend.closeAll() }

    /**
     * Waits for the text, then clicks the first node whose text contains it. The scroll is wrapped
     * in runCatching because performScrollTo throws when the node has no scrollable parent. The
     * click goes through the OnClick semantics action.
     */
    private fun tap(text: String) { rule.waitForText(text); rule.onAllNodesWithText(text, substring = true)[0]
        .apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick) }
    /**
     * Targets the editable node whose text contains the field label, then replaces its whole
     * content.
     */
    private fun type(label: String, text: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    // El cliente en vivo cambia su estado en el hilo principal: se le deja correr mientras se espera.
    private fun until(what: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    // Un teléfono más en la sala (sin pantalla), con su propia cuenta.
    private fun phone(sala: Long, nombre: String, token: String, rol: String = "piloto") =
        LiveClient(sala.toString(), nombre, token, rol).also { clients += it; it.connect(); until { it.connected.value } }
    /**
     * Picks the active session of the event "Track Day Invierno" and throws if none is listed.
     */
    private fun sala(): Long = runBlocking { App.api.sesionesActivas().sesiones.first { it.evento == "Track Day Invierno" }.sesionId }

    @Test fun pilotRacesInTheRoomAndReceivesFlags() {
        TestBackend.newPilot("Lía Live")
        val sala = sala()
        // The admin account joins as a spectator. It both watches the board and raises the flags
        // the pilot's screen must show.
        val admin = phone(sala, "Dios", TestBackend.login("dios@trackzero.test", "dios1234"), "espectador")
        runBlocking { App.api.createVehiculo(VehiculoBody(nombre = "Kart", numero = "7")) }
        TestBackend.launchMain()
        tap("Unirse con NIP")
        type("NIP del evento", "482910"); tap("Buscar evento")
        tap("Expertos"); rule.onNodeWithText("Unirse").performScrollTo().performClick(); rule.waitForText("Acepta el deslinde")
        rule.onNode(isToggleable()).performScrollTo().performClick(); rule.onNodeWithText("Unirse").performScrollTo().performClick()
        tap("Entrar a correr ahora")
        rule.waitForText("Sala en vivo"); rule.waitForText("Sector 1/3")
        TestBackend.drive(app, "stubs/gps/hermanos-rodriguez.txt")   // cuatro vueltas entre dos recomposiciones
        // El otro teléfono ve el carro en el mapa y cada vuelta en el tablero; la sesión cuenta como en vivo.
        until { admin.timing.value.firstOrNull()?.lapCount == 4 }
        // The first row is the leader; with one pilot in the room its pos is 1.
        val fila = admin.timing.value.first()
        assertEquals("Lía Live", fila.nombre); assertEquals(1, fila.pos)
        assertTrue(admin.pilots.values.first().lat!! > 19.4)
        assertEquals("en_vivo", runBlocking { App.api.sesionesActivas().sesiones.first { it.sesionId == sala }.estado })
        // Bandera amarilla general y azul a su carro: las ve el piloto.
        admin.sendBandera("amarilla", null, false)
        rule.waitForText("BANDERA AMARILLA")
        // Here the general flag is null and "azul" goes only to the car whose number came back in
        // the timing row, so the UI names car #7.
        admin.sendBandera(null, "azul", false, fila.numero)
        rule.waitForText("AZUL para tu carro #7")
        // With the third argument true the general flag ends up null, which is what the next wait
        // checks.
        admin.sendBandera("amarilla", null, true)
        until { admin.banderaGeneral.value == null }
    }

    /**
     * Room 777 is used only by phones with no screen. No event lookup or UI is involved.
     */
    @Test fun boardOrdersByBestLapAndOnlyStaffRaiseFlags() {
        val sala = 777L
        val a = phone(sala, "Ana", TestBackend.newPilot("Ana"))
        val b = phone(sala, "Beto", TestBackend.newPilot("Beto"))
        val c = phone(sala, "Caro", TestBackend.newPilot("Caro"))
        // The arguments are the lap time in ms, the sector times and whether the lap is valid.
        a.sendVuelta(62_000, listOf(30_000, 32_000), true)
        b.sendVuelta(60_500, listOf(29_000, 31_500), true)
        c.sendVuelta(59_000, listOf(31_000, 28_000), false)        // inválida: no cuenta como mejor
        until { a.timing.value.size == 3 && a.timing.value.all { it.lapCount == 1 } }
        var t = a.timing.value
        assertEquals(listOf("Beto", "Ana", "Caro"), t.map { it.nombre })
        // Beto's 60_500 leads with gap 0. Ana's 62_000 is 1_500 behind him, both as gap and as
        // interval. Caro has no valid lap, so both values are null for her.
        assertEquals(listOf(0L, 1_500L, null), t.map { it.gap })
        assertEquals(listOf(null, 1_500L, null), t.map { it.intv })
        assertEquals(listOf(true, false, false), t.map { it.fastest })
        // Caro's 28_000 in sector 2 is below Beto's 31_500, but her lap is invalid, so Beto's
        // 29_000 and 31_500 are the purple sectors.
        assertEquals(listOf("purple", "purple"), t[0].sectors.map { it.color })  // la inválida de Caro no cuenta
        // Ana mejora: pasa adelante y sube un puesto.
        a.sendVuelta(60_000, listOf(29_500, 30_500), true)
        until { a.timing.value.first().nombre == "Ana" }
        t = a.timing.value
        // Ana moves from 2nd to 1st (+1) and Beto from 1st to 2nd (-1).
        assertEquals(1, t[0].mov); assertEquals(-1, t[1].mov)
        // Ana's 29_500 beats her own earlier 30_000 but not Beto's 29_000, so it is green. Her
        // 30_500 beats Beto's 31_500, so it is purple.
        assertEquals(listOf("green", "purple"), t[0].sectors.map { it.color })
        // Un piloto no puede poner banderas; el staff sí, y llega a toda la sala.
        b.sendBandera("roja", null, false)
        // A missing flag cannot be polled for, so the test gives the room a fixed 300 ms before
        // checking that nothing arrived.
        Thread.sleep(300); assertNull(c.banderaGeneral.value)
        phone(sala, "Org", TestBackend.login("org@trackzero.test", "org12345"), "espectador").sendBandera("roja", null, false)
        until { c.banderaGeneral.value == "roja" && a.banderaGeneral.value == "roja" }
        // Al cerrar, el piloto sale del tablero.
        b.sendCerrar()
        // Beto's row goes away and the other two keep their order.
        until { a.timing.value.map { it.nombre } == listOf("Ana", "Caro") }
    }

    @Test fun raceControlFlagsAvisoAndLiveTiming() {
        App.account.token = TestBackend.login("piloto@trackzero.test", "piloto12")
        val sala = sala()
        // Any failure while adding the car or joining is swallowed, so the test goes on whether
        // the join worked or not.
        runCatching { runBlocking {   // un inscrito a quién avisar
            App.api.createVehiculo(VehiculoBody(nombre = "Auto", numero = "9"))
            App.api.joinByNip(JoinRequest("482910", App.api.vehiculos().vehiculos[0].id, App.api.eventoByNip("482910").evento.categorias[0].id, waiverAceptado = true))
        } }
        val pilot = phone(sala, "Piloto", App.account.token!!)
        // Sends one position with state EN_PISTA from the pilot's phone; this is the "1 pilotos"
        // counted at the end.
        pilot.sendPos(19.4056, -99.0860, 100.0, "EN_PISTA")
        // The token is switched to the organizer before the launch, so the race-control screen
        // opens under a staff account.
        App.account.token = TestBackend.login("org@trackzero.test", "org12345")
        TestBackend.launchMain()
        tap("Control de carrera")
        tap("Track Day Invierno")
        tap("AMARILLA"); rule.waitForText("Bandera amarilla enviada a Track Day Invierno")
        until { pilot.banderaGeneral.value == "amarilla" }
        tap("Limpiar banderas"); rule.waitForText("Banderas limpiadas")
        until { pilot.banderaGeneral.value == null }
        // The first send has an empty title and must be refused with the missing-title message;
        // the title is filled in only after that.
        tap("Enviar aviso"); rule.waitForText("Aviso no enviado: falta el título")
        rule.onAllNodes(hasSetTextAction() and hasText("Título", substring = true))[0].performTextReplacement("Pista abierta")
        tap("Enviar aviso"); rule.waitForText("Aviso enviado ✓")
        tap("Ver en vivo"); rule.waitForText("EN VIVO")
        rule.waitForText("1 pilotos")
    }
}
