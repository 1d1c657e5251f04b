/*
 * Wraps decoded events; a missing eventos key yields an empty list.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MisEventosResp(val eventos: List<MisEvento> = emptyList())
