/*
 * Reply to creating a vehicle; ok defaults to true, id to null.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateVehiculoResponse(val ok: Boolean = true, val id: Long? = null)
