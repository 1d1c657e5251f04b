package com.pelvivio.trackzero.ui

import androidx.compose.runtime.Composer

// Reinicia la composición con los argumentos capturados.
class FormScreenRestartLambda(
    val value1: String,
    val onValue1Change: (String) -> Unit,
    val value2: String,
    val onValue2Change: (String) -> Unit,
    val value3: String,
    val onValue3Change: (String) -> Unit,
    val checked: Boolean,
    val onCheckedChange: (Boolean) -> Unit,
    val value4: String,
    val onValue4Change: (String) -> Unit,
    val value5: String,
    val onValue5Change: (String) -> Unit,
    val value6: String,
    val onValue6Change: (String) -> Unit,
    val value7: String,
    val onValue7Change: (String) -> Unit,
    val value8: String,
    val onValue8Change: (String) -> Unit,
    val value9: String,
    val onValue9Change: (String) -> Unit,
    val enabled: Boolean,
    val label: String,
    val onClick: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, flags: Int) {
        return formScreenRestart(value1, onValue1Change, value2, onValue2Change, value3, onValue3Change, checked,
            onCheckedChange, value4, onValue4Change, value5, onValue5Change, value6, onValue6Change, value7,
            onValue7Change, value8, onValue8Change, value9, onValue9Change, enabled, label, onClick, changed,
            changed1, changed2, defaults, composer, flags)
    }
}
