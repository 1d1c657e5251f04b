/*
 * Holds the auto-configuration reply: a required config id and a created flag.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the JSON has no "created" key, the flag decodes as false.
 */
@Serializable
data class AutoConfigResponse(
    @SerialName("config_id") val configId: Long,
    val created: Boolean = false,
)
