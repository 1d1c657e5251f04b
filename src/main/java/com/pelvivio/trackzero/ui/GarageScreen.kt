/*
 * Shows the user's vehicles from App.api and lets them add, edit or delete one on a single
 * scrolling screen. GarageScreen keeps four pieces of remembered state: the list, a loading flag,
 * the vehicle being edited and a status message. reload fetches the list; it runs once on entry
 * and again after each successful save or delete. Setting editing, from "+ Nuevo" or by tapping a
 * card, shows VehiculoForm above the list. The form hands back a VehiculoBody and the vehicle id,
 * and any failed call only sets the message shown at the bottom.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.Vehiculo
import com.pelvivio.trackzero.data.api.VehiculoBody
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzPanel
import com.pelvivio.trackzero.ui.theme.TzTextDim
import kotlinx.coroutines.launch

/**
 * Chip options in display order; the selected string is sent as tipo exactly as written here.
 */
private val TIPOS = listOf("auto", "moto", "gokart", "shifter", "otro")

@Composable
fun GarageScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf<List<Vehiculo>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var editing by remember { mutableStateOf<Vehiculo?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }

    // On failure the list keeps whatever it held before and msg is set; loading is cleared either
    // way, so the spinner ends after the first attempt.
    suspend fun reload() {
        try { list = App.api.vehiculos().vehiculos } catch (e: Throwable) { msg = "No se pudo cargar" }
        loading = false
    }
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar("Garage", onBack, {
            // Hidden while a form is open, so only one vehicle can be edited at a time; the form
            // treats an id of 0 as a new vehicle.
            if (editing == null) TextButton(onClick = { editing = Vehiculo() }) { Text("+ Nuevo") }
        })
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {

            // The form sits above the list, so the list stays visible while editing.
            editing?.let { ed ->
                VehiculoForm(ed, onCancel = { editing = null }, onSave = { body, id ->
                    scope.launch {
                        try {
                            // An id of 0 chooses create, anything else update; for example, saving
                            // a card with id 7 calls updateVehiculo(7, body). If the call throws,
                            // editing is not cleared, so the form stays open with the user's
                            // input.
                            if (id == 0L) App.api.createVehiculo(body) else App.api.updateVehiculo(id, body)
                            editing = null; reload()
                        } catch (e: Throwable) { msg = "No se pudo guardar" }
                    }
                })
            }

            when {
                // Only true until the first reload finishes; later reloads after save or delete
                // replace the list without showing the spinner.
                loading -> Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // The empty-list hint is skipped while a form is open, so a first new-vehicle form
                // is not followed by "Sin vehículos".
                list.isEmpty() && editing == null ->
                    Text("Sin vehículos. Agrega el primero.", color = TzTextDim, modifier = Modifier.padding(top = 16.dp))
                else -> list.forEach { v ->
                    Card(
                        Modifier.fillMaxWidth().padding(vertical = 5.dp).clickable { editing = v },
                        colors = CardDefaults.cardColors(containerColor = TzPanel),
                    ) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // Name falls back to "Vehículo" and the number is appended; for
                                // example, nombre "Rayo" with numero "12" gives "Rayo  #12", and
                                // both null give "Vehículo".
                                Text((v.nombre ?: "Vehículo") + (v.numero?.let { "  #$it" } ?: ""), fontWeight = FontWeight.SemiBold)
                                Text(v.tipo + (v.apodo?.let { " · $it" } ?: ""), color = TzTextDim, style = MaterialTheme.typography.bodySmall)
                            }
                            TextButton(onClick = { scope.launch {
                                // Deletes at once, with no confirmation; the list is reloaded only
                                // if the delete succeeds.
                                try { App.api.deleteVehiculo(v.id); reload() } catch (e: Throwable) { msg = "No se pudo borrar" }
                            } }) { Text("Borrar") }
                        }
                    }
                }
            }
            // A message stays on screen until a later failure replaces it; successful calls do not
            // clear it.
            msg?.let { Spacer(Modifier.height(10.dp)); Text(it, color = TzTextDim) }
        }
    }
}

/**
 * Edits local copies of the vehicle's fields and builds a VehiculoBody only when "Guardar" is
 * pressed, passing v.id so the caller can choose between create and update.
 */
@Composable
private fun VehiculoForm(v: Vehiculo, onCancel: () -> Unit, onSave: (VehiculoBody, Long) -> Unit) {
    var tipo by remember(v) { mutableStateOf(v.tipo) }
    // Null fields become empty strings because the text fields need a non-null value; the save
    // step turns blanks back into null.
    var nombre by remember(v) { mutableStateOf(v.nombre ?: "") }
    var numero by remember(v) { mutableStateOf(v.numero ?: "") }
    var apodo by remember(v) { mutableStateOf(v.apodo ?: "") }
    var placas by remember(v) { mutableStateOf(v.placas ?: "") }
    var patro by remember(v) { mutableStateOf(v.patrocinador ?: "") }
    // Keyed to v, so tapping another card while editing loads that vehicle's values. New
    // vehicles and vehicles with no stored color start with this default color.
    var color by remember(v) { mutableStateOf(v.colorBolita ?: "#1BE6C8") }

    Card(Modifier.fillMaxWidth().padding(vertical = 8.dp), colors = CardDefaults.cardColors(containerColor = TzPanel)) {
        Column(Modifier.padding(16.dp)) {
            Text(if (v.id == 0L) "Nuevo vehículo" else "Editar vehículo", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row { TIPOS.forEach {
                FilterChip(selected = tipo == it, onClick = { tipo = it }, label = { Text(it) },
                    modifier = Modifier.padding(end = 6.dp))
            } }
            field("Nombre", nombre) { nombre = it }
            field("Número", numero) { numero = it }
            field("Apodo", apodo) { apodo = it }
            field("Placas", placas) { placas = it }
            field("Patrocinador", patro) { patro = it }
            field("Color (#hex)", color) { color = it }
            Spacer(Modifier.height(8.dp))
            Row {
                // Arguments follow VehiculoBody's parameter order, which puts apodo before numero
                // unlike the on-screen order. ifBlank also turns whitespace-only input into null,
                // and the color text is sent as typed.
                Button(onClick = { onSave(VehiculoBody(tipo,
                    nombre.ifBlank { null }, apodo.ifBlank { null }, numero.ifBlank { null },
                    placas.ifBlank { null }, patro.ifBlank { null }, color.ifBlank { null }), v.id) }) { Text("Guardar") }
                Spacer(Modifier.width(8.dp))
                OutlinedButton(onClick = onCancel) { Text("Cancelar") }
            }
        }
    }
}

/**
 * Stateless single-line field; the caller owns the value and updates it through onChange.
 */
@Composable
private fun field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) },
        singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
}
