/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.pelvivio.trackzero.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
