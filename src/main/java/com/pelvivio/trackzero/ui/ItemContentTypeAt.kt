/*
 * Turns a per-item content-type function into a lookup by index; an index outside items throws.
 */
package com.pelvivio.trackzero.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
