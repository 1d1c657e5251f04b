package com.pelvivio.trackzero.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Reenvía los valores capturados, junto con el [Composer] y las banderas, a la función de
 * [RaceScreenKt] que vuelve a componer la vista; [modifier] se pasa tal cual.
 */
class RaceScreenLambda15(val leftSector: List<*>, val right: List<*>, val name: String, val totalStops: Double?, val sectorBadge: Double?, val pit: List<*>, val modifier: Modifier, val changed: Int, val changed1: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Both flag words, changed and changed1, are forwarded in this order. A non-Int or null p2
        // makes the cast throw before anything runs.
        return RaceScreenKt.raceScreenLambda15(leftSector, right, name, totalStops, sectorBadge, pit, modifier, changed, changed1, p1 as Composer?, p2 as Int)
    }
}
