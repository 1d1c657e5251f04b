package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

/** IDs borrados en el servidor. */
@Serializable
data class BorradosResponse(
    val ids: List<Long> = emptyList(),
)
