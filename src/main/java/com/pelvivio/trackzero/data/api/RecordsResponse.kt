package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

/** Respuesta con la lista de récords. */
@Serializable
data class RecordsResponse(
    val records: List<RecordRow> = emptyList(),
)
