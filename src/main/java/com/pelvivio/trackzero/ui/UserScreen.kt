/*
 * Builds the signed-in home screen: a fixed greeting header for the given user above a scrolling
 * list of tappable cards. Each card is bound to one of the navigation callbacks the caller passes
 * in. The user's rol decides which cards are listed, so the same composable serves pilots,
 * organizers and the admin. The cards keep no state of their own: a tap only invokes the bound
 * callback and leaves navigation to the caller. userScreenRestart hands every argument unchanged
 * back to UserScreen through restart.
 */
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
    onPerfil: () -> Unit,
    onGarage: () -> Unit,
    onJoin: () -> Unit,
    onPases: () -> Unit,
    onTickets: () -> Unit,
    onEntrenar: () -> Unit,
    onEnVivo: () -> Unit,
    onRanking: () -> Unit,
    onCrearPista: () -> Unit,
    onEditor: () -> Unit,
    onMisEventos: () -> Unit,
    onCrearEvento: () -> Unit,
    onControlCarrera: () -> Unit,
    onDiosPanel: () -> Unit,
    onRevisionVueltas: () -> Unit,
    onLogout: () -> Unit,
    onHistorial: () -> Unit,
    onEventos: () -> Unit,
    onRetos: () -> Unit,
    onNotificaciones: () -> Unit,
    onIngresos: () -> Unit,
    onReportes: () -> Unit,
) {
    // Only the exact string "dios" counts as admin; any other rol value gets the pilot set of
    // cards.
    val admin = user.rol == "dios"
    // Organizer cards go to medio_admin and also to admin, so the list has 11 cards for a plain
    // user, 14 for medio_admin and 16 for dios.
    val organizador = admin || user.rol == "medio_admin"
    // The list is rebuilt on every recomposition, and insertion order is the on-screen order from
    // top to bottom.
    val cards = buildList {
        add(HomeCard("🏁", "Entrenar", "Elige pista y corre", onEntrenar))
        // Only this card passes live = true, which turns its title red further down.
        add(HomeCard("🔴", "En vivo", "Sesiones en curso", onEnVivo, live = true))
        add(HomeCard("🎟️", "Unirse con NIP", "Inscríbete a un evento", onJoin))
        add(HomeCard("💳", "Pases / Pagos", "Tus días de pista", onPases))
        add(HomeCard("🎫", "Tickets", "Compra y activa", onTickets))
        add(HomeCard("🚗", "Garage", "Tus vehículos", onGarage))
        add(HomeCard("🏆", "Ranking", "Mejores vueltas por pista", onRanking))
        add(HomeCard("📍", "Crear pista", "Manual o grabada con GPS", onCrearPista))
        add(HomeCard("✏️", "Editor de pista", "Meta, sectores y pits", onEditor))
        // The organizer group sits between the shared tools and the profile card, so the last two
        // entries are the same for every role.
        if (organizador) {
            add(HomeCard("📅", "Mis eventos", "Publica, edita, inscritos", onMisEventos))
            add(HomeCard("➕", "Crear evento", "Días, sesiones y categorías", onCrearEvento))
            add(HomeCard("🚩", "Control de carrera", "Banderas y avisos", onControlCarrera))
        }
        // A medio_admin user never reaches this block because admin is false for them; AccessTest
        // checks that a plain pilot gets no Panel del Dios node.
        if (admin) {
            add(HomeCard("⚡", "Panel del Dios", "Usuarios", onDiosPanel))
            add(HomeCard("🔎", "Revisión de vueltas", "Válidas / inválidas", onRevisionVueltas))
        }
        // Profile and logout are appended last for every role, which keeps Salir at the bottom of
        // the list.
        add(HomeCard("👤", "Perfil", "Datos, idioma, unidades", onPerfil))
        add(HomeCard("🚪", "Salir", "Cerrar sesión", onLogout))
    }
    // The outer column fills the screen with the theme background, and only the card area below
    // the header scrolls.
    Column(Modifier.fillMaxSize().background(TzBg)) {
        Column(Modifier.padding(16.dp)) {
            // The greeting falls back from apodo to nombre to email. For example, with apodo null
            // and nombre set, the nombre is shown. Because email is used directly on the next
            // line, the chain always ends in a value.
            Text("Hola, ${user.apodo ?: user.nombre ?: user.email}", color = TzText, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(user.email, color = TzTextDim, fontSize = 12.sp)
        }
        // weight(1f) gives the card list all the height the header leaves. verticalScroll then
        // works inside that area, so the header stays in place while up to 16 cards scroll. The
        // padding comes after the scroll modifier, so it insets the scrolled content.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one Card per entry, and the whole card surface is clickable. A tap only
            // calls that entry's onClick.
            cards.forEach { c ->
                Card(Modifier.fillMaxWidth().clickable { c.onClick() }, shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = TzPanel)) {
                    Column(Modifier.padding(14.dp)) {
                        // Icon and title share one Text, separated by two spaces. The title is red
                        // only when live is set.
                        Text("${c.icon}  ${c.title}", color = if (c.live) TzRed else TzText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(c.subtitle, color = TzTextDim, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/** Destino de UserScreenRestartLambda: vuelve a componer la portada. */
internal fun userScreenRestart(
    user: User,
    onPerfil: () -> Unit,
    onGarage: () -> Unit,
    onJoin: () -> Unit,
    onPases: () -> Unit,
    onTickets: () -> Unit,
    onEntrenar: () -> Unit,
    onEnVivo: () -> Unit,
    onRanking: () -> Unit,
    onCrearPista: () -> Unit,
    onEditor: () -> Unit,
    onMisEventos: () -> Unit,
    onCrearEvento: () -> Unit,
    onControlCarrera: () -> Unit,
    onDiosPanel: () -> Unit,
    onRevisionVueltas: () -> Unit,
    onLogout: () -> Unit,
    onHistorial: () -> Unit,
    onEventos: () -> Unit,
    onRetos: () -> Unit,
    onNotificaciones: () -> Unit,
    onIngresos: () -> Unit,
    onReportes: () -> Unit,
    changed: Int, changed1: Int, changed2: Int, defaults: Int, composer: Composer, flags: Int,
) = restart(composer, flags) { UserScreen(user, onPerfil, onGarage, onJoin, onPases, onTickets, onEntrenar, onEnVivo, onRanking, onCrearPista, onEditor, onMisEventos, onCrearEvento, onControlCarrera, onDiosPanel, onRevisionVueltas, onLogout, onHistorial, onEventos, onRetos, onNotificaciones, onIngresos, onReportes) }
