package com.pelvivio.trackzero.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.Inscrito

/** Campo de texto de una línea con etiqueta. */
@Composable
internal fun field2(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) },
        singleLine = true, modifier = Modifier.fillMaxWidth())
}

/** Recarga los inscritos del evento; un fallo se avisa por [onMsg]. */
internal suspend fun reloadInscritos(eventoId: Long, inscritos: MutableState<List<Inscrito>>, onMsg: (String) -> Unit) {
    runCatching { inscritos.value = App.api.inscritosEvento(eventoId).inscritos }
        .onFailure { onMsg("No se pudieron cargar los inscritos: ${it.message}") }
}
