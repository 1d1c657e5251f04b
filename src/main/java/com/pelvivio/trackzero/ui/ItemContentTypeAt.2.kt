package com.pelvivio.trackzero.ui

/**
 * Index must lie within items; the result may be null.
 */
class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
