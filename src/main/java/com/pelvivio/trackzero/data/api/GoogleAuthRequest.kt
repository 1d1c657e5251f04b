package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** ID token de Google Sign-In para canjear por sesión. */
@Serializable
data class GoogleAuthRequest(@SerialName("id_token") val idToken: String)
