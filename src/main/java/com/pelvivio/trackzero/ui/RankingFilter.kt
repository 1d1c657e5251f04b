package com.pelvivio.trackzero.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.data.api.Autodromo

/** Construye la lista de resultados: creadas + locales del LocalCatalog, sin las borradas. */
fun rankingFilter(
    ctx: Context,
    creadas: List<Autodromo>,
    query: MutableState<String>,
    borrados: Set<Long>,
    pistas: MutableState<List<Autodromo>>
) {
    com.pelvivio.trackzero.data.LocalCatalog.ensureLoaded(ctx)
    // A blank query lists the first 40 catalog entries; otherwise search results, also capped at
    // 40. Deleted ids are dropped from either.
    val local = (if (rankingScreenLambda189(query).isBlank()) com.pelvivio.trackzero.data.LocalCatalog.all(40)
                 else com.pelvivio.trackzero.data.LocalCatalog.search(rankingScreenLambda189(query), null, null, 40))
        .filter { it.id !in borrados }
    val creadasIds = creadas.map { it.id }.toSet()
    // Created tracks come first and win on id clashes: created {1,2} and local {2,3} give 1, 2, 3,
    // with 2 taken from created.
    rankingScreenLambda193(pistas, creadas + local.filter { it.id !in creadasIds })
}
