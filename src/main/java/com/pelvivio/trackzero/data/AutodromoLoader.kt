package com.pelvivio.trackzero.data

import android.content.Context
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.AutodromoDetail
import com.pelvivio.trackzero.timing.AutoGeometry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Híbrido: la versión del servicio es la base (configs/líneas y trazado); el catálogo
 * integrado aporta el trazado o las metas cuando el servicio no los trae. Sin respuesta
 * del servicio se devuelve el catálogo integrado tal cual.
 */
suspend fun loadAutodromoDetail(ctx: Context, id: Long): AutodromoDetail? {
    val sv = runCatching { App.api.autodromo(id).autodromo }.getOrNull()
    val bundle = withContext(Dispatchers.Default) {
        LocalCatalog.ensureLoaded(ctx); LocalCatalog.detail(id)
    }
    if (sv == null) return bundle
    var d = sv
    if (d.trazado.isEmpty() && bundle != null && bundle.trazado.isNotEmpty()) {
        d = d.copy(trazado = bundle.trazado)
    }
    // Si el servicio NO trae ninguna meta, tomar configs (metas) del catálogo integrado.
    if (!d.hasMeta() && bundle != null && bundle.hasMeta()) {
        d = d.copy(configs = bundle.configs)
    }
    // Completa la geometría que aún falte.
    return AutoGeometry.ensure(d)
}

private fun AutodromoDetail.hasMeta() = configs.any { it.lineas.any { l -> l.tipo == "meta" } }
