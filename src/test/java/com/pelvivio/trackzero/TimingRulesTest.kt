package com.pelvivio.trackzero

import android.Manifest
import android.content.Context
import android.location.GnssClock
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import com.pelvivio.trackzero.data.api.ConfigCreateRequest
import com.pelvivio.trackzero.data.api.CreateAutodromoRequest
import com.pelvivio.trackzero.data.api.LineaDto
import com.pelvivio.trackzero.data.api.LineasRequest
import com.pelvivio.trackzero.location.GnssDetail
import com.pelvivio.trackzero.location.GnssExtra
import com.pelvivio.trackzero.location.GnssRepository
import com.pelvivio.trackzero.telemetry.TeleSample
import com.pelvivio.trackzero.telemetry.TelemetryAnalysis
import com.pelvivio.trackzero.timing.Fix
import com.pelvivio.trackzero.timing.Gate
import com.pelvivio.trackzero.timing.GateType
import com.pelvivio.trackzero.timing.LapTimingEngine
import com.pelvivio.trackzero.timing.LatLon
import com.pelvivio.trackzero.timing.TimingConfig
import com.pelvivio.trackzero.timing.TimingEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Reglas del cronometraje sobre un círculo de 100 m de radio en (0,0): meta al este, sector al oeste. */
@RunWith(RobolectricTestRunner::class)
class TimingRulesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val m = 111_320.0
    private fun pt(angle: Double, r: Double = 100.0) = LatLon(r * sin(angle) / m, r * cos(angle) / m)
    private val cfg = TimingConfig(listOf(
        Gate(0, GateType.META, pt(0.0, 90.0), pt(0.0, 110.0), 0.0),
        Gate(1, GateType.SECTOR, pt(PI, 90.0), pt(PI, 110.0), 180.0)))

    // Un fix por segundo, en sentido antihorario (dir = 1) a w rad/s desde el ángulo a0.
    private fun circle(seconds: Int, w: Double = 0.2, a0: Double = -0.5, dir: Int = 1, t0: Long = 0) = (0..seconds).map { i ->
        val p = pt(a0 + dir * w * i); Fix(t0 + i * 1000L, p.lat, p.lon, w * 100, null, 4f)
    }
    private fun laps(c: TimingConfig, fixes: List<Fix>) = LapTimingEngine(c).let { e -> fixes.flatMap { e.onFix(it) } }
        .filterIsInstance<TimingEvent.LapCompleted>()

    @After fun tearDown() = TestBackend.closeAll()

    @Test fun engineCrossingDirectionAndSectors() {
        val l = laps(cfg, circle(80))
        assertEquals(2, l.size)
        l.forEach {
            assertEquals(31_416.0, it.lapTimeMs.toDouble(), 30.0)            // 2π·100 m a 20 m/s
            assertEquals(15_708.0, it.sectorTimesMs[0].toDouble(), 30.0)
            assertEquals(it.lapTimeMs, it.sectorTimesMs.sum())
        }
        assertTrue(laps(cfg, circle(80, a0 = 0.5, dir = -1)).isEmpty())                // en contra no cruza
        assertEquals(2, laps(cfg.copy(invertSense = true), circle(80, a0 = 0.5, dir = -1)).size)
    }

    @Test fun engineDebounceAndGlitchFilters() {
        // Con minLapMs mayor que una vuelta, el cruce a los 31 s se ignora: la vuelta son dos giros.
        assertEquals(62_832.0, laps(cfg.copy(minLapMs = 40_000), circle(100))[0].lapTimeMs.toDouble(), 30.0)
        // Un salto imposible no corta la vuelta.
        val glitch = circle(80).toMutableList().also { it[20] = it[20].copy(lat = 0.05) }
        assertEquals(laps(cfg, circle(80)).map { it.lapTimeMs }, laps(cfg, glitch).map { it.lapTimeMs })
        // Con fixes imprecisos al principio no se abre vuelta en el primer cruce.
        val vague = circle(80).mapIndexed { i, f -> if (i < 6) f.copy(accuracyM = 60f) else f }
        assertEquals(1, laps(cfg, vague).size)
    }

    @Test fun raceScreenShortcutBestAndDelta() {
        // El círculo como pista creada en el stand-in, corrida desde la pantalla de carrera.
        val app = TestBackend.prepare()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        TestBackend.newPilot("Cora Círculo")
        runBlocking {
            val a = App.api.createAutodromo(CreateAutodromoRequest("Círculo de reglas", 0.0, 0.0)).autodromo!!
            val cid = App.api.createConfig(a.id, ConfigCreateRequest("Trazado", "antihorario")).configId   // sin trazado: sin pasillo
            App.api.putLineas(cid, LineasRequest(cfg.gates.map { g ->
                LineaDto(if (g.type == GateType.META) "meta" else "sector", g.index, g.a.lat, g.a.lon, g.b.lat, g.b.lon, 20.0, g.expectedBearingDeg) }))
        }
        TestBackend.launchMain()
        fun tap(t: String) { rule.waitForText(t); rule.onAllNodesWithText(t, substring = true)[0].performSemanticsAction(SemanticsActions.OnClick) }
        tap("Entrenar"); tap("Círculo de reglas"); tap("Entrar a pista"); rule.waitForText("Sector 1/2")
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var t = System.currentTimeMillis()
        fun go(p: LatLon) {
            t += 1000
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = p.lat; longitude = p.lon; speed = 20f; accuracy = 4f; time = t
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
        (0..42).map { pt(-0.5 + 0.2 * it) }.forEach(::go)                   // una vuelta y hasta el norte
        (1..9).map { pt(PI / 2, 100.0 - 20.0 * it) }.forEach(::go)          // de norte a sur por el centro
        (0..9).map { pt(1.5 * PI + 0.2 * it) }.forEach(::go)                 // sin pasar por el sector
        rule.waitForText("INVÁLIDA: atajo")
        rule.waitForText("mejor 0:31.4")
        // Vuelta 3, más lenta (0.16 rad/s): al cruzar el sector el delta va +4.2 s contra la mejor.
        val lento = (0..39).map { pt(0.3 + 0.16 * it) }
        lento.take(20).forEach(::go)
        rule.waitForText("Delta +0:04.")
        lento.drop(20).forEach(::go)
        rule.waitForText("Vueltas 3")
        rule.waitForText("mejor 0:31.4")
    }

    @Test fun telemetryOfAKnownLap() {
        val s = (0..31).map { i -> val p = pt(0.2 * i); TeleSample(i * 1000L, p.lat, p.lon, 72.0, null, 4f, 0.0, 0.4, null, null) }
        val t = TelemetryAnalysis.analyze(31_416, s, listOf(15_708, 15_708), null)
        assertEquals(620.0, t.distanceM, 10.0)                               // 31 cuerdas de 20 m
        assertEquals(72.0, t.maxSpeedKmh, 0.01)
        assertEquals(listOf(30L, 40L), TelemetryAnalysis.theoreticalBestSectors(listOf(listOf(30L, 45L), listOf(35L, 40L))))
        assertEquals(70L, TelemetryAnalysis.theoreticalIdealMs(listOf(listOf(30L, 45L), listOf(35L, 40L))))
        // Una recta: acelera de 50 a 150 km/h en 20 s y frena; su largo y su aceleración salen del tramo.
        val r = (0..40).map { i -> TeleSample(i * 1000L, 0.0, i * 30.0 / m, 150.0 - 5 * abs(i - 20), null, 4f, 0.0, 0.0, null, null) }
        val recta = TelemetryAnalysis.analyze(40_000, r, listOf(40_000), null).straights.single()
        assertEquals(570.0, recta.lengthM, 10.0)
        assertEquals(0.14, recta.accelG, 0.01)
    }

    @Test fun gnssCountsEachSatelliteOnceAndCycleSlipRestartsSmoothing() {
        val app = TestBackend.prepare()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        val gnss = GnssRepository(app)
        val detalles = mutableListOf<GnssDetail>(); val extras = java.util.concurrent.CopyOnWriteArrayList<GnssExtra>()
        val jobs = listOf(CoroutineScope(Dispatchers.Unconfined).launch { gnss.gnssDetail().collect { detalles += it } },
            CoroutineScope(Dispatchers.Unconfined).launch { gnss.gnssExtras().collect { extras += it } })
        // G5 en L1 y en L5 y G7 en L1, los tres usados: dos satélites.
        fun GnssStatus.Builder.sat(svid: Int, hz: Float) =
            addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 40f, 50f, 0f, true, true, true, true, hz, false, 0f)
        lm.simulateGnssStatus(GnssStatus.Builder().sat(5, 1575.42e6f).sat(5, 1176.45e6f).sat(7, 1575.42e6f).build())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, detalles.last().satsUsed)
        assertEquals("G2", detalles.last().constUsed)
        // G9 a 70 ms de tránsito con la fase quieta: tras 6 épocas el multipath es 0. Un salto de ciclo
        // de 1 km en la fase reinicia el suavizado en vez de arrastrarlo.
        fun epoca(adr: Double, state: Int) = GnssMeasurementsEvent.Builder().setClock(GnssClock().apply {
            timeNanos = 0; fullBiasNanos = -1_000_000_000_000 }).setMeasurements(GnssMeasurement().apply {
            svid = 9; constellationType = GnssStatus.CONSTELLATION_GPS; cn0DbHz = 40.0; timeOffsetNanos = 0.0
            this.state = GnssMeasurement.STATE_TOW_DECODED; receivedSvTimeNanos = 1_000_000_000_000 - 70_000_000
            accumulatedDeltaRangeState = state; accumulatedDeltaRangeMeters = adr }).build()
        repeat(7) { lm.simulateGnssMeasurementsEvent(epoca(0.0, GnssMeasurement.ADR_STATE_VALID)) }
        rule.waitUntil(5000) { extras.size == 7 }
        assertEquals(0.0, extras.last().multipathM!!, 0.001)
        lm.simulateGnssMeasurementsEvent(epoca(1000.0, GnssMeasurement.ADR_STATE_VALID or GnssMeasurement.ADR_STATE_CYCLE_SLIP))
        rule.waitUntil(5000) { extras.size == 8 }
        assertEquals(null, extras.last().multipathM)
        jobs.forEach { it.cancel() }
    }
}
