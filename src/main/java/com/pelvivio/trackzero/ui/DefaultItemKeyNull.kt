/*
 * Item key function that returns null for any input, including null.
 */
package com.pelvivio.trackzero.ui

internal object DefaultItemKeyNull : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
