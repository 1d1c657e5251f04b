/*
 * Serializable response body holding one VueltaTele under the JSON key "vuelta".
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class VueltaTelemetriaResponse(val vuelta: VueltaTele)
