package com.pelvivio.trackzero.data.api

import kotlinx.serialization.Serializable

/** Compra de tickets: cuántos y si es un pago de prueba. */
@Serializable
data class ComprarTicketsReq(val cantidad: Int, val test: Boolean = false)
