/*
 * Serializable reply holding only an ok flag, which is true when the field is missing.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = true)
