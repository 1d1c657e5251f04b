/*
 * Fills pistas with the created tracks followed by up to 40 catalog tracks, skipping deleted ids
 * and ids already among the created ones.
 */
package com.pelvivio.trackzero.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.data.LocalCatalog
import com.pelvivio.trackzero.data.api.Autodromo

/** Construye la lista de resultados: creadas + locales del LocalCatalog, sin las borradas. */
fun rankingFilter(
    ctx: Context,
    creadas: List<Autodromo>,
    query: MutableState<String>,
    borrados: Set<Long>,
    pistas: MutableState<List<Autodromo>>
) {
    LocalCatalog.ensureLoaded(ctx)
    // A blank query lists the catalog instead of searching, and the 40 cap applies before deleted
    // ids are removed.
    val local = (if (rankingScreenQuery(query).isBlank()) LocalCatalog.all(40)
                 else LocalCatalog.search(rankingScreenQuery(query), null, null, 40))
        .filter { it.id !in borrados }
    // Created tracks win id clashes: created {1,2} plus local {2,3} gives 1,2,3.
    val creadasIds = creadas.map { it.id }.toSet()
    rankingScreenSetPistas(pistas, creadas + local.filter { it.id !in creadasIds })
}
