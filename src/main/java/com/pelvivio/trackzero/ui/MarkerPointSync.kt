package com.pelvivio.trackzero.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.MarkerState

/** Syncs a dragged vertex marker's position back into the point list. */
internal fun syncMarkerPoint(
    i: Int,
    puntos: SnapshotStateList<LatLng>,
    ms: MarkerState
) {
    // Skips indices no longer in the list and writes only when the position changed.
    if (i in puntos.indices && ms.position != puntos[i]) puntos[i] = ms.position
}
