package com.pelvivio.trackzero.ui

/**
 * Index must lie within items, or the list lookup throws.
 */
class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
