// Stand-in del motor PDF nativo de Android (Skia), que Robolectric no trae: PdfDocument corre
// sobre él y escribe un PDF válido con una página por página terminada, del tamaño pedido.
// Lo dibujado en el Canvas no se rasteriza (es un renderer); se registra en robolectric.properties.
package stub.pdf

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicLong

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @Implementation protected fun nativeCreateDocument(): Long = ids.incrementAndGet().also { pages[it] = mutableListOf() }
    @Implementation protected fun nativeFinishPage(doc: Long) {}
    @Implementation protected fun nativeClose(doc: Long) { pages.remove(doc) }

    @Implementation protected fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) {
        val sizes = pages[doc].orEmpty()
        val objs = listOf("<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${sizes.indices.joinToString(" ") { "${it + 3} 0 R" }}] /Count ${sizes.size} >>") +
            sizes.map { (w, h) -> "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] >>" }
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
        sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(sb.toString().toByteArray(Charsets.US_ASCII))
    }

    companion object {
        private val ids = AtomicLong()
        private val pages = java.util.concurrent.ConcurrentHashMap<Long, MutableList<Pair<Int, Int>>>()

        @JvmStatic @Implementation
        protected fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Long {
            pages[doc]?.add(w to h)
            // Un Canvas nativo nuevo (el de Robolectric) por página; PdfDocument lo libera al terminarla.
            return Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(null, 0L) as Long
        }
    }
}
