/*
 * Lists tracks to train on and reports the tapped one through onPick. A single effect fills pistas
 * through loadPistas, the same loader the ranking screen uses, and then marks the list as loaded.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.data.api.Autodromo
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim

/** Elegir pista para entrenar: las creadas por el usuario y las del catálogo local. */
@Composable
fun TrainingPickerScreen(onPick: (Autodromo) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val pistas = remember { mutableStateOf<List<Autodromo>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    // loaded is set only after loadPistas returns. When the fetch yields nothing, the loading text
    // goes away and the list stays empty.
    LaunchedEffect(Unit) { loadPistas(ctx, pistas); loaded = true }
    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar("Elige pista", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp)) {
            if (!loaded) Text("Cargando…", color = TzTextDim)
            pistas.value.forEach { a ->
                Column(Modifier.fillMaxWidth().clickable { onPick(a) }.padding(vertical = 10.dp)) {
                    Text(a.nombre, color = TzText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // Joins only the non-null values of city and country, so either one alone
                    // shows without a comma, and both null give an empty line.
                    Text(listOfNotNull(a.ciudad, a.pais).joinToString(", "), color = TzTextDim, fontSize = 12.sp)
                }
            }
        }
    }
}
