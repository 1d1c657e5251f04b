/*
 * Wraps the decoded leaderboard rows; a missing leaderboard key gives an empty list.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LeaderboardResponse(val leaderboard: List<LeaderRow> = emptyList())
