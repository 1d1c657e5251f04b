package com.pelvivio.trackzero.ui

/** Tipo de contenido por defecto de los elementos de la lista: siempre null. */
private object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every element gets the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
