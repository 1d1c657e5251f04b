package com.pelvivio.trackzero.ui

import androidx.compose.runtime.MutableState

// Estado de la pantalla de control de carrera para sus manejadores.
internal fun controlCarreraSetMsg(msg: MutableState<String?>, s: String) { msg.value = s }
internal fun controlCarreraSetAvisoMsg(avisoMsg: MutableState<String?>, s: String) { avisoMsg.value = s }
internal fun controlCarreraSetBusy(busy: MutableState<Boolean>, b: Boolean) { busy.value = b }
internal fun controlCarreraTitulo(titulo: MutableState<String>): String = titulo.value
internal fun controlCarreraCuerpo(cuerpo: MutableState<String>): String = cuerpo.value
