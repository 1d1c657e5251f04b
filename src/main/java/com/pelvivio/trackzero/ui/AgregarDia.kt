/*
 * Posts a new day for event eid, appends it to dias and confirms in msg; any exception becomes an
 * error message.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.DiaReq

/** Agrega un día al evento. Actualiza la lista y muestra un mensaje. */
suspend fun agregarDia(
    eid: Long,
    fecha: String,
    dt: String,
    precio: Int,
    dias: SnapshotStateList<Pair<Long, String>>,
    msg: MutableState<String?>,
) {
    try {
        val r = App.api.addDia(eid, DiaReq(fecha, dt, precio))
        // Integer division drops cents, so precio 2550 shows as $25; a null diaId becomes 0L.
        dias.add((r.diaId ?: 0L) to "$fecha · $dt · $${precio / 100}")
        setMsg(msg, "Día agregado")
    } catch (e: Exception) {
        setMsg(msg, "Error día: ${e.message}")
    }
}
