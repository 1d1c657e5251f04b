package com.pelvivio.trackzero.ui

/**
 * Returns null for every item, whatever its value.
 */
object NullItemKey : (Any?) -> Void? { // sin key estable: comportamiento por defecto
    override fun invoke(it: Any?): Void? = null
}
