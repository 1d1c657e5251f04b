/*
 * Holds a banderas list of BanderaActiva, which is empty when that key is absent from the decoded
 * input.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BanderasResponse(val banderas: List<BanderaActiva> = emptyList())
