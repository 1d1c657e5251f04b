package com.pelvivio.trackzero.ui

import androidx.compose.runtime.Composer

/**
 * Reenvía los valores capturados, junto con el [Composer] y las banderas, a la función de
 * [RaceScreenKt] que vuelve a componer el bloque.
 */
class RaceScreenLambda13(val timeMillis: Long, val onStop: () -> Unit, val leftSector: String, val fix: String, val enabled: Boolean, val changed: Int, val defaults: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 is cast to a nullable Composer. p2 must be a non-null Int holding the flags, or the
        // cast throws.
        return RaceScreenKt.raceScreenLambda13(timeMillis, onStop, leftSector, fix, enabled, changed, defaults, p1 as Composer?, p2 as Int)
    }
}
