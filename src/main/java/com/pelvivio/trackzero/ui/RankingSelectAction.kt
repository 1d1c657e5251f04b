package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState
import com.pelvivio.trackzero.data.api.Autodromo
import com.pelvivio.trackzero.data.api.LeaderRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Selecciona una pista: la fija en el selector y recarga el leaderboard para ella. */
class RankingSelectAction(
    private val autodromo: Autodromo,
    private val scope: CoroutineScope,
    private val sel: MutableState<Autodromo?>,
    private val loading: MutableState<Boolean>,
    private val rows: MutableState<List<LeaderRow>>
) : () -> Unit {
    override fun invoke() {
        // The selection is set before the launch, so the selector changes at once while the
        // leaderboard loads.
        rankingScreenSelect(sel, autodromo)
        // Each tap starts its own load in the given scope.
        scope.launch { rankingScreenLoadLb(loading, rows, autodromo) }
    }
}
