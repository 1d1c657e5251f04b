package com.pelvivio.trackzero.ui

/** Obtiene el tipo de contenido del elemento en la posición indicada. */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
