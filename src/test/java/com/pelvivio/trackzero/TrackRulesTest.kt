package com.pelvivio.trackzero

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.android.gms.maps.model.LatLng
import com.pelvivio.trackzero.data.api.Autodromo
import com.pelvivio.trackzero.data.api.ConfigCreateRequest
import com.pelvivio.trackzero.data.api.CreateAutodromoRequest
import com.pelvivio.trackzero.data.api.LineaDto
import com.pelvivio.trackzero.data.api.LineasRequest
import com.pelvivio.trackzero.timing.Geo
import com.pelvivio.trackzero.timing.LatLon
import com.pelvivio.trackzero.timing.TrackSmoother
import com.pelvivio.trackzero.ui.loadGeometry
import com.pelvivio.trackzero.ui.rankingFilter
import com.pelvivio.trackzero.ui.saveGeometry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Reglas de las pistas: guardar la geometría, cargarla, la lista del ranking y el suavizado de la traza. */
@RunWith(RobolectricTestRunner::class)
class TrackRulesTest {
    // Estas reglas escriben estado de Compose fuera de una pantalla: la regla de Compose las atiende.
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var app: android.app.Application
    @Before fun setUp() { app = TestBackend.prepare(); TestBackend.newPilot("Reglas") }

    // Círculo de 100 m en (0,0) recorrido en sentido antihorario, 12 puntos.
    private val circulo = (0 until 12).map { i -> val a = 2 * PI * i / 12; LatLng(100 * sin(a) / 110_540.0, 100 * cos(a) / 111_320.0) }
    private fun auto(id: Long, nombre: String) = Autodromo(id, "", nombre, timezone = "UTC")

    @Test fun saveGeometrySnapsMetaBearingAndNumbersSectors() = runBlocking {
        val a = App.api.createAutodromo(CreateAutodromoRequest("Círculo", 0.0, 0.0)).autodromo!!
        // Meta en el punto este, dibujada 20° torcida: su rumbo de cruce se ajusta al del trazado (norte → 30°).
        val m = circulo[0]; val d = 12.0 / 111_320.0
        val metaA = LatLng(m.latitude + d * sin(Math.toRadians(20.0)), m.longitude + d * cos(Math.toRadians(20.0)))
        val metaB = LatLng(m.latitude - d * sin(Math.toRadians(20.0)), m.longitude - d * cos(Math.toRadians(20.0)))
        val sectors = mutableStateListOf(circulo[4] to circulo[4], circulo[8] to circulo[8])
        val msg = mutableStateOf("")
        saveGeometry(mutableStateListOf(*circulo.toTypedArray()), mutableStateListOf(circulo[3]), a, metaA, metaB, sectors,
            mutableStateOf("antihorario"), mutableStateOf(true), msg, mutableStateOf(true))
        assertTrue(msg.value, msg.value.startsWith("Guardado ✓"))
        val cfg = App.api.autodromo(a.id).autodromo.configs.first()
        assertEquals(listOf("meta" to 0, "sector" to 1, "sector" to 2), cfg.lineas.map { it.tipo to it.orden })
        val trk = Geo.bearingDeg(LatLon(circulo[0].latitude, circulo[0].longitude), LatLon(circulo[1].latitude, circulo[1].longitude))
        assertEquals(trk, cfg.lineas[0].rumboGrados!!, 0.01)
        assertNull(cfg.lineas[1].rumboGrados)
        assertEquals(4, cfg.poligonoPitsJson!!.split("],[").size)
    }

    @Test fun loadGeometryPrefersCatalogueAndClosesNearLoops() = runBlocking {
        // La pista 2 del catálogo tiene meta y un sector; una config guardada en el servicio no la pisa.
        val cid = App.api.createConfig(2, ConfigCreateRequest("Otra", geometriaJson = "[[0,0],[0,0.001]]")).configId
        App.api.putLineas(cid, LineasRequest(listOf(LineaDto("meta", 0, 0.0, 0.0, 0.0, 0.001, 15.0, null))))
        val puntos = mutableStateListOf<LatLng>(); val sectors = mutableStateListOf<Pair<LatLng, LatLng>>()
        val closed = mutableStateOf(false); val metaA = mutableStateOf<LatLng?>(null)
        loadGeometry(app, auto(2, "Monterrey"), puntos, mutableStateOf(""), closed, sectors, metaA, mutableStateOf(null))
        assertTrue(puntos.size > 10); assertTrue(closed.value); assertEquals(1, sectors.size)
        assertTrue(metaA.value!!.latitude > 20.0)
        // Una pista creada se lee del servicio; abierta (extremos a más de 40 m) no se cierra.
        val a = App.api.createAutodromo(CreateAutodromoRequest("Recta", 0.0, 0.0)).autodromo!!
        App.api.createConfig(a.id, ConfigCreateRequest("Trazado", geometriaJson = "[[0,0],[0,0.001],[0,0.002]]"))
        val p2 = mutableStateListOf<LatLng>(); val c2 = mutableStateOf(false)
        loadGeometry(app, a, p2, mutableStateOf(""), c2, mutableStateListOf(), mutableStateOf(null), mutableStateOf(null))
        assertEquals(3, p2.size); assertFalse(c2.value)
    }

    @Test fun rankingFilterMergesCreatedFirstAndDropsDeleted() {
        val out = mutableStateOf<List<Autodromo>>(emptyList())
        rankingFilter(app, listOf(auto(1, "Mía sobre la 1"), auto(5000, "Mía")), mutableStateOf(""), setOf(2L), out)
        assertEquals(listOf(1L, 5000L, 3L), out.value.map { it.id })
        assertEquals("Mía sobre la 1", out.value[0].nombre)
        rankingFilter(app, emptyList(), mutableStateOf("guadalajara"), emptySet(), out)
        assertEquals(listOf(3L), out.value.map { it.id })
    }

    @Test fun trackSmootherOnAKnownTrace() {
        // Cuadrado de 200 m con un punto cada 10 m y ruido de ±1 m: se queda en las esquinas y cierra el lazo.
        val lado = 200.0 / 111_320.0
        val raw = (0 until 80).map { i ->
            val s = (i % 20) / 20.0; val r = if (i % 2 == 0) 1.0 / 111_320.0 else -1.0 / 111_320.0
            when (i / 20) { 0 -> LatLon(r, s * lado); 1 -> LatLon(s * lado, lado + r); 2 -> LatLon(lado + r, (1 - s) * lado); else -> LatLon((1 - s) * lado, r) }
        } + LatLon(0.0, 0.0)
        val out = TrackSmoother.process(raw)
        assertEquals(4 * 8 + 1, out.size)                                    // 4 esquinas × 8 muestras + cierre
        assertEquals(out.first(), out.last())
        listOf(LatLon(0.0, 0.0), LatLon(0.0, lado), LatLon(lado, lado), LatLon(lado, 0.0)).forEach { c ->
            assertTrue(out.any { Geo.distanceM(it, c) < 3.0 })
        }
    }
}
