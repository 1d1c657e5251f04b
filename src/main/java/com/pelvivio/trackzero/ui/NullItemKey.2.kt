package com.pelvivio.trackzero.ui

private class NullItemKey : Function1<Any?, Void?> {
  /**
   * Ignores its argument and returns null for every item.
   */
  override fun invoke(it: Any?): Void? {
    return null
  }
}
