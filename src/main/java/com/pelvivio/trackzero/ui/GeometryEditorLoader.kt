package com.pelvivio.trackzero.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.gms.maps.model.LatLng
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.LocalCatalog
import com.pelvivio.trackzero.data.api.Autodromo
import com.pelvivio.trackzero.timing.Geo
import com.pelvivio.trackzero.timing.LatLon

/** Loads the geometry for editing: LocalCatalog (offline) first, API fallback. */
internal suspend fun loadGeometry(
    ctx: Context,
    auto: Autodromo,
    puntos: SnapshotStateList<LatLng>,
    sense: MutableState<String>,
    closed: MutableState<Boolean>,
    sectors: SnapshotStateList<Pair<LatLng, LatLng>>,
    metaA: MutableState<LatLng?>,
    metaB: MutableState<LatLng?>
) {
    LocalCatalog.ensureLoaded(ctx)
    // Peek what the local catalog already has (its first config).
    val local = LocalCatalog.detail(auto.id)
    val localCfg = local?.configs?.firstOrNull()

    // Stored coordinates are [lon, lat] pairs, so index 1 becomes the latitude.
    var trazado: List<LatLng> = local?.trazado?.map { LatLng(it[1], it[0]) }.orEmpty()
    // Local first-config lines and direction apply even without a local trace; a successful API
    // call replaces them.
    var lineas = localCfg?.lineas.orEmpty()
    localCfg?.sentido?.let { sense.value = it }

    // Net only when the local catalog doesn't have this track.
    if (trazado.isEmpty()) {
        // Any API failure yields null and leaves trazado empty.
        runCatching { App.api.autodromo(auto.id).autodromo }
            .getOrNull()?.let { sv ->
                trazado = sv.trazado.map { LatLng(it[1], it[0]) }
                val cfg = sv.configs.firstOrNull()
                lineas = cfg?.lineas.orEmpty()
                cfg?.sentido?.let { sense.value = it }
            }
    }
    // Only sets closed to true; it needs three or more points with ends under 40 m apart.
    if (trazado.isNotEmpty()) {
        puntos.clear(); puntos.addAll(trazado)
        // A polyline whose ends nearly touch is treated as a loop.
        if (trazado.size > 2 && Geo.distanceM(
                LatLon(trazado.first().latitude, trazado.first().longitude),
                LatLon(trazado.last().latitude, trazado.last().longitude)) < 40.0
        ) closed.value = true
    }
    // A later "meta" line overwrites an earlier one; all other lines are appended to sectors.
    lineas.forEach { g ->
        if (g.tipo == "meta") {
            metaA.value = LatLng(g.aLat, g.aLon)
            metaB.value = LatLng(g.bLat, g.bLon)
        } else sectors.add(
            LatLng(g.aLat, g.aLon) to
            LatLng(g.bLat, g.bLon))
    }
}
