// Stand-in del mapa (Google Maps es un renderer que no corre aquí): un lienzo plano que dibuja
// líneas y marcadores en proyección equirectangular alrededor de la cámara; un toque llega a
// onMapClick como coordenadas y un marcador draggable se arrastra con el dedo.
package com.google.maps.android.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import kotlin.math.cos
import kotlin.math.pow

class CameraPositionState(position: CameraPosition = CameraPosition(LatLng(0.0, 0.0), 15f)) {
    var position: CameraPosition by mutableStateOf(position)

    /** Píxel del lienzo de [size] donde cae [p]. */
    fun toScreen(p: LatLng, size: IntSize): Offset {
        val c = position.target; val mpp = metersPerPixel()
        return Offset((size.width / 2 + (p.longitude - c.longitude) * 111_320.0 * cos(Math.toRadians(c.latitude)) / mpp).toFloat(),
            (size.height / 2 - (p.latitude - c.latitude) * 110_540.0 / mpp).toFloat())
    }

    /**
     * toScreen and fromScreen exist only in this stub. The real CameraPositionState converts
     * points through its projection, which is null until the map has been laid out.
     */
    fun fromScreen(o: Offset, size: IntSize): LatLng {
        val c = position.target; val mpp = metersPerPixel()
        return LatLng(c.latitude - (o.y - size.height / 2) * mpp / 110_540.0,
            c.longitude + (o.x - size.width / 2) * mpp / (111_320.0 * cos(Math.toRadians(c.latitude))))
    }

    private fun metersPerPixel() = 156_543.03 * cos(Math.toRadians(position.target.latitude)) / 2.0.pow(position.zoom.toDouble())
}

@Composable
fun rememberCameraPositionState(init: CameraPositionState.() -> Unit = {}) = remember { CameraPositionState().apply(init) }

/** La cámara del mapa en su nodo de semántica, para que un toque de prueba sepa dónde cae cada punto. */
val MapCamera = SemanticsPropertyKey<CameraPositionState>("MapCamera")

private sealed interface Item
private class Line(val points: List<LatLng>, val color: Color, val width: Float) : Item
private class Pin(val state: MarkerState, val draggable: Boolean) : Item
private val LocalItems = staticCompositionLocalOf<MutableList<Item>?> { null }

@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    cameraPositionState: CameraPositionState = rememberCameraPositionState(),
    onMapClick: (LatLng) -> Unit = {},
    content: @Composable () -> Unit = {},
) {
    val items = remember { mutableStateListOf<Item>() }
    var size by remember { mutableStateOf(IntSize(1, 1)) }
    Box(modifier.background(Color(0xFF2E3B2E)).onSizeChanged { size = it }.semantics { contentDescription = "Mapa"; set(MapCamera, cameraPositionState) }
        .pointerInput(cameraPositionState) { detectTapGestures { onMapClick(cameraPositionState.fromScreen(it, size)) } }
        .pointerInput(cameraPositionState) {
            var drag: MarkerState? = null
            // In this stub, an ordinary drag moves the nearest draggable pin if it lies within 48
            // px. In the real map, dragging a marker starts with a long press.
            detectDragGestures(onDragStart = { o ->
                drag = items.filterIsInstance<Pin>().filter { it.draggable }.map { it.state }
                    .minByOrNull { (cameraPositionState.toScreen(it.position, size) - o).getDistance() }
                    ?.takeIf { (cameraPositionState.toScreen(it.position, size) - o).getDistance() < 48f }
            }) { change, _ -> drag?.let { it.position = cameraPositionState.fromScreen(change.position, size) } }
        }) {
        Canvas(Modifier.matchParentSize()) {
            items.forEach { i ->
                when (i) {
                    is Line -> i.points.zipWithNext { a, b ->
                        drawLine(i.color, cameraPositionState.toScreen(a, size), cameraPositionState.toScreen(b, size), i.width)
                    }
                    is Pin -> drawCircle(Color(0xFFE53935), 12f, cameraPositionState.toScreen(i.state.position, size))
                }
            }
        }
        CompositionLocalProvider(LocalItems provides items) { content() }
    }
}

@Composable
private fun Register(item: Item) {
    val items = LocalItems.current ?: return
    DisposableEffect(item) { items += item; onDispose { items -= item } }
}

@Composable
fun Polyline(points: List<LatLng>, color: Color = Color.White, width: Float = 6f) =
    Register(remember(points, color, width) { Line(points, color, width) })

/**
 * This stub ignores title, unlike the real Marker, which shows it in an info window when the
 * marker is tapped.
 */
@Composable
fun Marker(state: MarkerState, title: String? = null, draggable: Boolean = false) =
    Register(remember(state, draggable) { Pin(state, draggable) })
