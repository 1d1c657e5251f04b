/*
 * Deletes an autodrome through the API, closes the confirmation on success or failure, puts any
 * error text in message, and clears the deleting flag last.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.Autodromo

suspend fun runDeleteAutodromo(
    auto: Autodromo, onDeleted: (() -> Unit)?,
    confirmDelete: MutableState<Boolean>, message: MutableState<String>, deleting: MutableState<Boolean>,
) {
    try {
        App.api.deleteAutodromo(auto.id)
        confirmDelete.value = false
        // Runs only if the delete call returned without throwing.
        onDeleted?.invoke()
    } catch (e: Exception) {
        message.value = "No se pudo borrar: ${e.message}"; confirmDelete.value = false
    } finally { deleting.value = false }
}
