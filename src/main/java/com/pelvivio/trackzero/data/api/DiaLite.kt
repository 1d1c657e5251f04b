package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

/** Vista ligera de un día: solo id, fecha y tipo. */
@Serializable
data class DiaLite(
    val id: Long,
    val fecha: String? = null,
    val tipo: String? = null,
)
