// Lanzador: hace lo que el teléfono y su usuario hacen. Arranca el stand-in del backend (o usa
// -Dbackend.url), apunta la app a él, abre MainActivity en Robolectric y lee órdenes (una por línea,
// de -Dscript=archivo o de la entrada estándar); tras cada una imprime los textos de la pantalla.
// No es una prueba: bash start.sh [guion]
package launcher

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.messaging.RemoteMessage
import com.google.maps.android.compose.MapCamera
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.MainActivity
import com.pelvivio.trackzero.notifications.TrackMessagingService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.backend.Backend
import stub.geocoder.ShadowGeocoder
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Pantalla de teléfono (la de Robolectric por omisión, 320×470 dp, aplasta los paneles de abajo).
@Config(qualifiers = "w411dp-h891dp")
class Launcher {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private var backend: Backend? = null
    private var lastEmail = ""
    private var lastNip = ""
    private var lastNotification: android.app.Notification? = null
    private var lastFixTime = 0L

    @Test fun run() {
        // Como el gestor de ventanas del teléfono: una ventana WRAP_CONTENT (un diálogo) mide lo que
        // pidió. Robolectric le da por omisión toda la pantalla y la mide dos veces con anchos
        // distintos; un campo de texto en el diálogo nunca quedaba quieto.
        System.setProperty("robolectric.windowManager.useRequestedSize", "true")
        backend = if (System.getProperty("backend.url") == null) Backend().start().also { it.seed(File("stubs/backend/seed.json")) } else null
        val url = System.getProperty("backend.url") ?: backend!!.baseUrl
        App.BACKEND_URL = url
        App.WEATHER_URL = url.removeSuffix("api/")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        show()
        val input = System.getProperty("script")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        input.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            runCatching { command(line, scenario) }.onFailure { println("! ${it.message?.lineSequence()?.first()}") }
            settle()
            show()
        }
        scenario.close()
    }

    private fun command(line: String, scenario: ActivityScenario<MainActivity>) {
        val cmd = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "")
        when (cmd) {
            "tap" -> {
                // "tap TEXTO @N": la N-ésima aparición (por omisión la primera).
                val nth = Regex(" @(\\d+)$").find(arg)?.groupValues?.get(1)?.toInt() ?: 1
                val arg = arg.replace(Regex(" @\\d+$"), "")
                // Primero lo que se puede tocar con ese texto exacto, luego lo que lo contiene.
                val matchers = listOf(hasText(arg) and hasClickAction(), hasText(arg, substring = true) and hasClickAction(), hasText(arg, substring = true))
                // En una lista perezosa lo que no se ve aún no existe: se desplaza hasta encontrarlo.
                if (matchers.all { rule.onAllNodes(it).fetchSemanticsNodes().isEmpty() })
                    rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { i ->
                        runCatching { rule.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(arg, substring = true)) }
                    }
                val n = matchers.map { rule.onAllNodes(it) }.first { it.fetchSemanticsNodes().isNotEmpty() }[nth - 1]
                // Sin tamaño (aplastado fuera de la pantalla) no hay a dónde desplazar: performScrollTo no acabaría.
                if (n.fetchSemanticsNode().size.let { it.width > 0 && it.height > 0 }) n.apply { runCatching { performScrollTo() } }
                // Un texto junto a su casilla: se toca la casilla de la misma fila.
                val node = n.fetchSemanticsNode()
                val box = node.parent?.children?.firstOrNull { it.config.contains(SemanticsProperties.ToggleableState) && it.config.contains(SemanticsActions.OnClick) }
                val target = box?.takeIf { !node.config.contains(SemanticsActions.OnClick) } ?: node
                // Un control desactivado no responde a un toque.
                if (target.config.contains(SemanticsProperties.Disabled)) return println("! desactivado: $arg")
                // El toque va por la acción de clic del nodo (como un toque de accesibilidad), así
                // llega aunque el nodo quede en una fila desplazable fuera de la ventana.
                if (target !== node) rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
                    .indexOfFirst { it.id == target.id }.let { rule.onAllNodes(hasClickAction())[it].performSemanticsAction(SemanticsActions.OnClick) }
                else if (node.config.contains(SemanticsActions.OnClick)) n.performSemanticsAction(SemanticsActions.OnClick)
                else n.performClick()
            }
            "type" -> {
                val (label, typed) = arg.split("=", limit = 2).map { it.trim() }
                // "@codigo": el último código que el stand-in "envió" al correo escrito (su log).
                val text = when (typed) { "@codigo" -> backend?.lastCode(lastEmail) ?: typed; "@nip" -> lastNip; else -> typed }
                if (text.contains("@")) lastEmail = text
                rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0].apply { runCatching { performScrollTo() } }.performTextReplacement(text)
            }
            "account" -> shadowOf(android.accounts.AccountManager.get(app)).addAccount(android.accounts.Account(arg, "com.google"))
            "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "wait" -> elapse(arg.toLongOrNull() ?: 1000)
            "gps" -> fix(arg.split(Regex("[ ,]+")).map { it.toDouble() })
            "gpsfile" -> {
                // La 6.ª columna (ms desde el fix anterior) da la hora simulada de cada fix; "N-M" toma
                // solo esos fixes (desde 0).
                val r = arg.substringAfter(' ', "").split("-").mapNotNull { it.toIntOrNull() }
                File(arg.substringBefore(' ')).readLines().filter { it.isNotBlank() && !it.startsWith("#") }
                    .let { if (r.size == 2) it.subList(r[0], r[1] + 1) else it }.forEach { l ->
                    fix(l.split(Regex("[ ,]+")).map { it.toDouble() }); shadowOf(Looper.getMainLooper()).idle()
                }
                settle()
            }
            // Un lugar que el geocodificador del dispositivo conoce (el stand-in de stubs/geocoder).
            "lugar" -> {
                val (text, pos) = arg.split("=", limit = 2).map { it.trim() }
                val (lat, lon) = pos.split(Regex("[ ,]+")).map { it.toDouble() }
                ShadowGeocoder.places[text] = lat to lon
            }
            "push", "pushdata" -> {
                // push: con bloque "notification"; pushdata: solo datos title/body.
                val (t, b) = (arg.split("|", limit = 2) + "").map { it.trim() }
                val svc = Robolectric.buildService(TrackMessagingService::class.java).create().get()
                val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                val before = shadowOf(nm).allNotifications.toSet()
                val k = if (cmd == "push") "gcm.n." else ""
                svc.onMessageReceived(RemoteMessage(Bundle().apply {
                    putString("${k}title", t); putString("${k}body", b); if (cmd == "push") putString("gcm.n.e", "1")
                }))
                // La que este mensaje acaba de publicar.
                shadowOf(nm).allNotifications.firstOrNull { it !in before }?.let { n ->
                    println("(notificación: ${n.extras.getString("android.title")} · ${n.extras.getCharSequence("android.text")})")
                    lastNotification = n
                }
            }
            // Toca la última notificación mostrada: abre lo que su PendingIntent lleva.
            "opennotif" -> lastNotification?.contentIntent?.let { pi ->
                val i = shadowOf(pi).savedIntent
                println("(abre ${i.component?.className})")
                scenario.onActivity { it.startActivity(i) }
            }
            "net" -> {
                // Sin red, el stand-in que arrancó el lanzador corta cada conexión.
                backend?.offline = arg != "on"
                val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                shadowOf(cm).setDefaultNetworkActive(arg == "on")
                if (arg == "on") shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork ?: return@forEach) }
            }
            // Toca el mapa (el stand-in) en esas coordenadas: el píxel sale de la cámara del mapa.
            "mapa" -> {
                val (lat, lon) = arg.split(Regex("[ ,]+")).map { it.toDouble() }
                val map = rule.onNode(hasContentDescription("Mapa"))
                val node = map.fetchSemanticsNode()
                map.performTouchInput { click(node.config[MapCamera].toScreen(LatLng(lat, lon), node.size)) }
                settle()
            }
            "shot" -> scenario.onActivity { a ->
                val root = a.window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                File(arg.ifBlank { "target/screen.png" }).apply { parentFile?.mkdirs() }.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("(captura en $arg)")
            }
            else -> println("? órdenes: tap TEXTO | type ETIQUETA = TEXTO | back | wait MS | gps LAT LON [VEL_MS RUMBO PRECISION] | gpsfile ARCHIVO [N-M] | mapa LAT LON | push TÍTULO | CUERPO | pushdata TÍTULO | CUERPO | opennotif | net on|off | shot ARCHIVO.png | account CORREO | lugar TEXTO = LAT LON")
        }
    }

    // Un fix de GPS como lo entrega el receptor: lat, lon, velocidad m/s, rumbo, precisión m y ms desde
    // el fix anterior (1000 si no se da); la hora sigue a la del último fix, o a la del reloj si va delante.
    private fun fix(v: List<Double>) {
        val t = maxOf(lastFixTime + (v.getOrNull(5)?.toLong() ?: 1000), System.currentTimeMillis()).also { lastFixTime = it }
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = v[0]; longitude = v[1]
            v.getOrNull(2)?.let { speed = it.toFloat() }; v.getOrNull(3)?.let { bearing = it.toFloat() }
            accuracy = v.getOrNull(4)?.toFloat() ?: 4f
            time = t; elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
    }

    // Deja correr la red y la UI hasta que la pantalla quede quieta.
    private fun settle() = elapse(600)

    // Pasa el tiempo como en un teléfono: la red (tiempo real), el reloj de Android y el de Compose,
    // así corren los delay de la app.
    private fun elapse(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 120)
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
            rule.mainClock.advanceTimeBy(step)
            left -= step
        }
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    private fun show() {
        println("┌── pantalla")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printNode(it) }
        println("└──")
    }

    private fun printNode(n: SemanticsNode) {
        val c = n.config
        c.getOrNull(SemanticsProperties.EditableText)?.let { v ->
            val label = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()
            println("│ [$label: ${v.text}]")
            return
        }
        val mark = (if (c.contains(SemanticsProperties.Disabled)) "⊘ " else "") + when (c.getOrNull(SemanticsProperties.ToggleableState)) { ToggleableState.On -> "☑ "; ToggleableState.Off -> "☐ "; else -> "" } +
            when (c.getOrNull(SemanticsProperties.Selected)) { true -> "◉ "; false -> "○ "; null -> "" }
        c.getOrNull(SemanticsProperties.Text)?.let { t ->
            val line = t.joinToString(" ") { it.text }
            Regex("NIP del evento: (\\d+)").find(line)?.let { lastNip = it.groupValues[1] }
            println("│ $mark$line")
        }
        n.children.forEach { printNode(it) }
    }
}
