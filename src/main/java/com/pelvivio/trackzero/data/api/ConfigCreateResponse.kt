/*
 * Decodes the server's reply to a config creation, reading only the JSON key "config_id".
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfigCreateResponse(
    @SerialName("config_id") val configId: Long
)
