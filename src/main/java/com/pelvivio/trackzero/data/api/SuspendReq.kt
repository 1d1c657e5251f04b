/*
 * Serializable request body with a single optional hasta string that defaults to null.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SuspendReq(
    val hasta: String? = null,
)
