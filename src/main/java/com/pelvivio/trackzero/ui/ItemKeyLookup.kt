package com.pelvivio.trackzero.ui

/** Obtiene la clave del elemento en la posición indicada. */
private class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    /**
     * The index must lie within items, or the list access throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key.invoke(items[index])
}
