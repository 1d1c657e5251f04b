package com.pelvivio.trackzero.ui

import androidx.compose.runtime.Composer
import com.pelvivio.trackzero.data.api.AutodromoDetail
import com.pelvivio.trackzero.data.api.ConfigDto

/**
 * Reenvía el detalle del autódromo, su configuración y los demás valores capturados,
 * junto con el [Composer] y las banderas, a la función de [RaceScreenKt] que vuelve a componer.
 */
class RaceScreenLambda22(val detail: AutodromoDetail, val dto: ConfigDto, val onPick: () -> Unit, val label: String, val value: String, val changed: Int, val dirty: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // changed and dirty are forwarded in this order after the captured values. p2 must be a
        // non-null Int, or the cast throws.
        return RaceScreenKt.raceScreenLambda22(detail, dto, onPick, label, value, changed, dirty, p1 as Composer?, p2 as Int)
    }
}
