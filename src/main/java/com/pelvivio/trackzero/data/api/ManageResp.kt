/*
 * Serializable wrapper exposing a single EventoManage value under the field evento.
 */
package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

@Serializable data class ManageResp(val evento: EventoManage)
