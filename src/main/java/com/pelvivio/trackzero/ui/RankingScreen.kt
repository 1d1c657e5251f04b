package com.pelvivio.trackzero.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.Autodromo
import com.pelvivio.trackzero.data.api.LeaderRow

// Estado de la pantalla de ranking para rankingFilter / RankingSelectAction.
internal fun rankingScreenLambda189(query: MutableState<String>): String = query.value
internal fun rankingScreenLambda193(pistas: MutableState<List<Autodromo>>, list: List<Autodromo>) { pistas.value = list }
internal fun rankingScreenLambda196(sel: MutableState<Autodromo?>, a: Autodromo) { sel.value = a }

/** Leaderboard de la config por defecto del autódromo (vacío si no tiene configs). */
internal suspend fun rankingScreenLoadLb(loading: MutableState<Boolean>, rows: MutableState<List<LeaderRow>>, a: Autodromo) {
    loading.value = true
    rows.value = runCatching {
        val cfgs = App.api.autodromo(a.id).autodromo.configs
        val cfg = cfgs.firstOrNull { it.esDefault == 1 } ?: cfgs.firstOrNull()
        if (cfg == null) emptyList() else App.api.leaderboard(cfg.id).leaderboard
    }.getOrDefault(emptyList())
    loading.value = false
}

/** Pistas para elegir: las creadas por el usuario y las del catálogo local, sin las borradas. */
internal suspend fun loadPistas(ctx: Context, pistas: MutableState<List<Autodromo>>) {
    val creadas = runCatching { App.api.autodromos(creadas = 1).autodromos }.getOrDefault(emptyList())
    val borrados = runCatching { App.api.autodromosBorrados().ids.toSet() }.getOrDefault(emptySet())
    rankingFilter(ctx, creadas, mutableStateOf(""), borrados, pistas)
}
