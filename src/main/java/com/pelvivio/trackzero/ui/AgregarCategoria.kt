/*
 * Posts a new category for event eid and, on success, appends it to cats and sets a confirmation
 * in msg; any exception becomes an error message instead.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.CategoriaReq

/** Agrega una categoría al evento. Despacha la API y actualiza el estado. */
suspend fun agregarCategoria(
    eid: Long,
    n: String,
    tv: String,
    cats: SnapshotStateList<Pair<Long, String>>,
    msg: MutableState<String?>,
) {
    try {
        val r = App.api.addCategoria(eid, CategoriaReq(n, tv))
        // A null categoriaId is stored as 0L; the label joins n and tv.
        cats.add((r.categoriaId ?: 0L) to "$n · $tv")
        setMsg(msg, "Categoría agregada")
    } catch (e: Exception) {
        setMsg(msg, "Error categoría: ${e.message}")
    }
}
