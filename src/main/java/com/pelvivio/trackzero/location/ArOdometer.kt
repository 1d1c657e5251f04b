package com.pelvivio.trackzero.location

import android.content.Context

/**
 * Odómetro visual. Por ahora es un stub sin fuente conectada: no integra
 * movimiento y drain() no devuelve datos.
 */
class ArOdometer(
  context: Context,
) {
  /**
   * Only this class can set these fields, and start(), stop() and drain() never do, so they keep
   * their initial values.
   */
  var integrated = 0.0
    private set

  var tracking = false
    private set

  var framesHz = 0.0
    private set

  fun start() {
    // no-op: no hay fuente conectada
  }

  fun stop() {
    // no-op: no hay fuente conectada
  }

  /** Incremento acumulado (metros, velocidad); por ahora siempre null. */
  fun drain(): Pair<Double, Double>? {
    return null
  }
}
