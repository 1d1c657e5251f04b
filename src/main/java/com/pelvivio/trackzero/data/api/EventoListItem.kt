/*
 * Serializable list entry whose only required field is id; any other field missing from the JSON
 * decodes to its default.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventoListItem(
    val id: Long,
    val nombre: String = "",
    val tipo: String? = null,
    val estado: String? = null,
    val autodromo: String? = null,
    @SerialName("autodromo_id") val autodromoId: Long? = null
)
