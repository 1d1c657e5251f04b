/*
 * Holds a decoded bulk-activation reply: three lists of identifier strings plus a summary text.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes; two snake_case keys map via
 * SerialName.
 */
@Serializable
data class ActivarMasivoResp(
    val activados: List<String> = emptyList(),
    @SerialName("no_pagados") val noPagados: List<String> = emptyList(),
    @SerialName("ya_activos") val yaActivos: List<String> = emptyList(),
    val resumen: String = "",
)
