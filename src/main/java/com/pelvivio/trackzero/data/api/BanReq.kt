/*
 * Serializable body with one required banned flag, so decoding fails without it.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BanReq(val banned: Boolean)
