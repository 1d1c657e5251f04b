package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.data.api.User
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzPanel
import com.pelvivio.trackzero.ui.theme.TzRed
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim

/**
 * Portada: el usuario y una tarjeta por pantalla. Acciones, en orden: perfil, garage, unirse con NIP,
 * pases, tickets, entrenar, en vivo, ranking, crear pista, editor, mis eventos, crear evento,
 * control de carrera, panel del dios, revisión de vueltas, salir; las seis últimas (historial,
 * eventos, retos, notificaciones, ingresos, reportes) son de pantallas que esta versión no trae.
 */
@Composable
fun UserScreen(
    user: User,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
    onAction4: () -> Unit,
    onAction5: () -> Unit,
    onAction6: () -> Unit,
    onAction7: () -> Unit,
    onAction8: () -> Unit,
    onAction9: () -> Unit,
    onAction10: () -> Unit,
    onAction11: () -> Unit,
    onAction12: () -> Unit,
    onAction13: () -> Unit,
    onAction14: () -> Unit,
    onAction15: () -> Unit,
    onAction16: () -> Unit,
    onAction17: () -> Unit,
    onAction18: () -> Unit,
    onAction19: () -> Unit,
    onAction20: () -> Unit,
    onAction21: () -> Unit,
    onAction22: () -> Unit,
) {
    val admin = user.rol == "dios"
    val organizador = admin || user.rol == "medio_admin"
    val cards = buildList {
        add(HomeCard("🏁", "Entrenar", "Elige pista y corre", onAction6))
        add(HomeCard("🔴", "En vivo", "Sesiones en curso", onAction7, live = true))
        add(HomeCard("🎟️", "Unirse con NIP", "Inscríbete a un evento", onAction3))
        add(HomeCard("💳", "Pases / Pagos", "Tus días de pista", onAction4))
        add(HomeCard("🎫", "Tickets", "Compra y activa", onAction5))
        add(HomeCard("🚗", "Garage", "Tus vehículos", onAction2))
        add(HomeCard("🏆", "Ranking", "Mejores vueltas por pista", onAction8))
        add(HomeCard("📍", "Crear pista", "Manual o grabada con GPS", onAction9))
        add(HomeCard("✏️", "Editor de pista", "Meta, sectores y pits", onAction10))
        if (organizador) {
            add(HomeCard("📅", "Mis eventos", "Publica, edita, inscritos", onAction11))
            add(HomeCard("➕", "Crear evento", "Días, sesiones y categorías", onAction12))
            add(HomeCard("🚩", "Control de carrera", "Banderas y avisos", onAction13))
        }
        if (admin) {
            add(HomeCard("⚡", "Panel del Dios", "Usuarios", onAction14))
            add(HomeCard("🔎", "Revisión de vueltas", "Válidas / inválidas", onAction15))
        }
        add(HomeCard("👤", "Perfil", "Datos, idioma, unidades", onAction1))
        add(HomeCard("🚪", "Salir", "Cerrar sesión", onAction16))
    }
    Column(Modifier.fillMaxSize().background(TzBg)) {
        Column(Modifier.padding(16.dp)) {
            Text("Hola, ${user.apodo ?: user.nombre ?: user.email}", color = TzText, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(user.email, color = TzTextDim, fontSize = 12.sp)
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            cards.forEach { c ->
                Card(Modifier.fillMaxWidth().clickable { c.onClick() }, shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = TzPanel)) {
                    Column(Modifier.padding(14.dp)) {
                        Text("${c.icon}  ${c.nm}", color = if (c.live) TzRed else TzText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(c.ds, color = TzTextDim, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/** Destino de UserScreenRestartLambda: vuelve a componer la portada. */
internal fun userScreenRestart(
    user: User,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
    onAction4: () -> Unit,
    onAction5: () -> Unit,
    onAction6: () -> Unit,
    onAction7: () -> Unit,
    onAction8: () -> Unit,
    onAction9: () -> Unit,
    onAction10: () -> Unit,
    onAction11: () -> Unit,
    onAction12: () -> Unit,
    onAction13: () -> Unit,
    onAction14: () -> Unit,
    onAction15: () -> Unit,
    onAction16: () -> Unit,
    onAction17: () -> Unit,
    onAction18: () -> Unit,
    onAction19: () -> Unit,
    onAction20: () -> Unit,
    onAction21: () -> Unit,
    onAction22: () -> Unit,
    changed: Int, changed1: Int, changed2: Int, defaults: Int, composer: Composer, flags: Int,
) = restart(composer, flags) { UserScreen(user, onAction1, onAction2, onAction3, onAction4, onAction5, onAction6, onAction7, onAction8, onAction9, onAction10, onAction11, onAction12, onAction13, onAction14, onAction15, onAction16, onAction17, onAction18, onAction19, onAction20, onAction21, onAction22) }
