/*
 * Ticket screen that shows available, active and used tickets and buys a ticket, real or test,
 * through Stripe's PaymentSheet. A purchase first asks the server for a payment intent, remembers
 * its id and the test flag, and then presents the sheet. Only when the sheet reports Completed are
 * those remembered values handed to pasesActivosPaymentConfirm. Cancel and failure just set a
 * message.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.ComprarTicketsReq
import com.pelvivio.trackzero.data.api.TicketsResponse
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim
import com.stripe.android.PaymentConfiguration
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.stripe.android.paymentsheet.rememberPaymentSheet
import kotlinx.coroutines.launch

/** Tickets: resumen, compra (o compra de prueba) y confirmación tras el pago. */
@Composable
fun PasesActivosScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<TicketsResponse?>(null) }
    val msg = remember { mutableStateOf("") }
    // Held between presenting the sheet and its result callback, because the callback receives
    // only the outcome, not which intent was paid.
    val pendingPI = remember { mutableStateOf<String?>(null) }
    val pendingIsTest = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { pasesActivosScreenReload(data) }

    // A single sheet serves both buy buttons. Its callback is a plain lambda, so confirmation is
    // launched into the screen's scope.
    val sheet = rememberPaymentSheet { r ->
        when (r) {
            is PaymentSheetResult.Completed -> scope.launch { pasesActivosPaymentConfirm(pendingPI, pendingIsTest, msg, data) }
            is PaymentSheetResult.Canceled -> msg.value = "Pago cancelado"
            is PaymentSheetResult.Failed -> msg.value = "Pago falló: ${r.error.message}"
        }
    }

    fun comprar(test: Boolean) {
        msg.value = ""
        scope.launch {
            try {
                // Both buttons send the same request except for the test flag.
                val r = App.api.comprarTickets(ComprarTicketsReq(1, test))
                // Both the client secret and the publishable key are needed; if either is missing,
                // no sheet is shown and the user sees "No se pudo iniciar el pago".
                if (r.clientSecret != null && r.publishableKey != null) {
                    pendingPI.value = r.paymentIntentId; pendingIsTest.value = test
                    // Stripe is initialised with the key from each response before presenting, so
                    // the key comes from the server rather than from app setup.
                    PaymentConfiguration.init(ctx, r.publishableKey)
                    sheet.presentWithPaymentIntent(r.clientSecret, PaymentSheet.Configuration(merchantDisplayName = "TrackZero"))
                } else msg.value = "No se pudo iniciar el pago"
            } catch (e: Exception) { msg.value = "Error: ${e.message}" }
        }
    }

    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar("Tickets", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            val t = data.value
            // data stays null until a load succeeds. If the first request fails, the screen keeps
            // showing "Cargando…" while the buy buttons remain usable.
            if (t == null) Text("Cargando…", color = TzTextDim)
            else {
                Text("Disponibles: ${t.disponibles}", color = TzText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                t.activo?.let { a -> Text("Activo: ${a.tipo} · ${a.fechaValidez ?: ""}", color = TzText) }
                Text("Usados: ${t.usados.size}", color = TzTextDim)
            }
            Spacer(Modifier.height(14.dp))
            TzPrimaryButton("Comprar 1 ticket", modifier = Modifier.fillMaxWidth()) { comprar(false) }
            Spacer(Modifier.height(8.dp))
            TzGhostButton("Compra de prueba", Modifier.fillMaxWidth()) { comprar(true) }
            if (msg.value.isNotEmpty()) Text(msg.value, color = TzText, modifier = Modifier.padding(top = 10.dp))
        }
    }
}

/** Recarga el resumen de tickets; si falla se queda el anterior. */
internal suspend fun pasesActivosScreenReload(data: MutableState<TicketsResponse?>) {
    runCatching { data.value = App.api.tickets() }
}
