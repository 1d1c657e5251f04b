/*
 * Lists the user's event registrations and passes, and lets them get or pay for a pass for one day
 * of an event. On first composition it loads registrations and passes. Expanding a card fetches
 * that event's days once and caches them in dias. pay asks the server for an intent: free days
 * finish at once, and paid ones open the Stripe PaymentSheet. The sheet callback reads
 * pendingPaseId and pendingTestPI to tell a pass payment from a test payment, so both must be set
 * before the sheet is presented.
 */
package com.pelvivio.trackzero.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.data.api.DiaDto
import com.pelvivio.trackzero.data.api.Inscripcion
import com.pelvivio.trackzero.data.api.Pase
import com.pelvivio.trackzero.data.api.PaseIntentRequest
import com.pelvivio.trackzero.ui.theme.TzAccent
import com.pelvivio.trackzero.ui.theme.TzBg
import com.pelvivio.trackzero.ui.theme.TzPanel
import com.pelvivio.trackzero.ui.theme.TzRed
import com.pelvivio.trackzero.ui.theme.TzText
import com.pelvivio.trackzero.ui.theme.TzTextDim
import com.stripe.android.PaymentConfiguration
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.PaymentSheetResult
import com.stripe.android.paymentsheet.rememberPaymentSheet
import kotlinx.coroutines.launch

@Composable
fun PasesScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var inscripciones by remember { mutableStateOf(listOf<Inscripcion>()) }
    // A missing key means the days are not loaded yet, while an empty list means they loaded but
    // none match; the card renders these two cases differently.
    var dias by remember { mutableStateOf(mapOf<Long, List<DiaDto>>()) } // inscripcionId -> días
    var pases by remember { mutableStateOf(listOf<Pase>()) }
    // Holds a single id, so at most one registration card is open at a time.
    var expanded by remember { mutableStateOf<Long?>(null) } // inscripcionId desplegada
    var msg by remember { mutableStateOf<String?>(null) }
    var pendingPaseId by remember { mutableStateOf<Long?>(null) }

    // A failed fetch is swallowed and leaves the previous list on screen.
    suspend fun reloadPases() {
        runCatching { pases = App.api.misPases().pases }
    }

    // Keyed on Unit, so it runs once while the screen stays in composition. If the registrations
    // call fails, the list stays empty and the "join an event" hint shows, and the passes still
    // reload because runCatching does not rethrow.
    LaunchedEffect(Unit) {
        runCatching { inscripciones = App.api.misInscripciones().inscripciones }
        reloadPases()
    }

    // Prueba de pago pendiente (distinguir un intent de test vs. un pase).
    var pendingTestPI by remember { mutableStateOf<String?>(null) }

    // PaymentSheet
    val paymentSheet = rememberPaymentSheet { result ->
        when (result) {
            is PaymentSheetResult.Completed -> {
                // Copies both ids before launching, so the coroutine uses the values as they were
                // when the sheet completed.
                val pid = pendingPaseId
                val tpi = pendingTestPI
                scope.launch {
                    // The pass branch is checked first; this works because payTest clears
                    // pendingPaseId, so a test completion falls through to the second branch.
                    if (pid != null) {
                        // El servidor marca el pase como pagado al confirmar el intent.
                        runCatching { App.api.confirmPase(pid) }
                        msg = "✓ Pago confirmado"
                    } else if (tpi != null) {
                        msg = "✓ Pago de prueba completado"
                        pendingTestPI = null
                    }
                    // Runs in every case, including when neither id is set.
                    reloadPases()
                }
            }
            is PaymentSheetResult.Canceled -> msg = "Pago cancelado"
            is PaymentSheetResult.Failed -> msg = "Pago falló: ${result.error.message}"
        }
    }

    // Steps: clear the message, request an intent for the registration and day, then either finish
    // at once for a free day or remember the pass id and present the sheet. The outcome arrives
    // later in the paymentSheet callback, not here.
    fun pay(insId: Long, dia: DiaDto) {
        msg = null
        scope.launch {
            try {
                val r = App.api.paseIntent(PaseIntentRequest(insId, dia.id, dia.fecha))
                // Whether the day is free is decided by the server's r.free, not by the
                // client-side price check that chooses the button label.
                if (r.free) {
                    msg = "✓ Pase listo (día gratis)"; reloadPases()
                } else if (r.clientSecret != null && r.publishableKey != null) {
                    pendingPaseId = r.paseId
                    // Stripe's global configuration must hold the server's publishable key before
                    // the sheet is presented.
                    PaymentConfiguration.init(ctx, r.publishableKey)
                    paymentSheet.presentWithPaymentIntent(
                        r.clientSecret,
                        PaymentSheet.Configuration(merchantDisplayName = "TrackZero")
                    )
                } else msg = "No se pudo iniciar el pago"
            } catch (e: Exception) {
                // Network or server exceptions only become a message; pending ids keep their
                // earlier values.
                msg = "Error: ${e.message}"
            }
        }
    }

    // Prueba de pago: pide un PaymentIntent de prueba y abre el PaymentSheet.
    fun payTest() {
        msg = null
        scope.launch {
            try {
                val r = App.api.testIntent()
                if (r.clientSecret != null && r.publishableKey != null) {
                    // Clearing this makes the completion callback take the test branch.
                    pendingPaseId = null   // es un intent de test, no un pase
                    pendingTestPI = r.paymentIntentId
                    PaymentConfiguration.init(ctx, r.publishableKey)
                    paymentSheet.presentWithPaymentIntent(
                        r.clientSecret,
                        PaymentSheet.Configuration(merchantDisplayName = "TrackZero")
                    )
                } else msg = "No se pudo iniciar el pago de prueba"
            } catch (e: Exception) {
                msg = "Error: ${e.message}"
            }
        }
    }

    Column(Modifier.fillMaxSize().background(TzBg)) {
        TzTopBar("Pases / Pagos", onBack)
        // weight(1f) gives the scrolling area all the height left below the top bar.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            if (inscripciones.isEmpty()) Text("Primero únete a un evento con su NIP.", color = TzTextDim, modifier = Modifier.padding(top = 12.dp))

            inscripciones.forEach { ins ->
                val toggleExpand: () -> Unit = remember(ins, scope) { {
                    if (expanded != ins.id) {
                        expanded = ins.id
                        val ev = ins.eventoId
                        // Carga los días del evento sólo la primera vez que se despliega.
                        if (ev != null && dias[ins.id] == null) scope.launch { runCatching {
                            val all = App.api.evento(ev).evento.dias
                            // Keeps only days where at least one category name equals the
                            // registration's categoria. For example, a day with categories [A, B]
                            // is kept for categoria B. It adds to the current dias map, so other
                            // cached entries are kept.
                            dias = dias + (ins.id to all.filter { d -> d.categorias.any { it.nombre == ins.categoria } })
                        }.onFailure {
                            // The card closes, so tapping it again retries the load.
                            if (expanded == ins.id) expanded = null; msg = "No se pudieron cargar los días (${it.message})"
                        } }
                    } else {
                        expanded = null
                    }
                } }
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp).clickable(onClick = toggleExpand), colors = CardDefaults.cardColors(containerColor = TzPanel)) {
                    Column(Modifier.padding(16.dp)) {
                        Text("${ins.evento} · ${ins.categoria}", fontWeight = FontWeight.SemiBold)
                        Text(ins.vehiculo ?: "", color = TzTextDim, style = MaterialTheme.typography.bodySmall)
                        if (expanded == ins.id) {
                            Spacer(Modifier.height(8.dp))
                            // Looked up on each recomposition, so the list appears as soon as the
                            // load writes dias.
                            val dl = dias[ins.id]
                            when {
                                dl == null -> Text("Cargando días…", color = TzTextDim)
                                dl.isEmpty() -> Text("El evento aún no tiene días.", color = TzTextDim)
                                else -> dl.forEach { d ->
                                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Column(Modifier.weight(1f)) {
                                            Text("${d.fecha} · ${d.tipo}", fontWeight = FontWeight.Medium)
                                            Text(
                                                if (d.precioCentavos <= 0) "Gratis" else "$" + "%.2f MXN".format(d.precioCentavos / 100.0),
                                                color = TzTextDim,
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                        }
                                        // Keyed on every captured value, so the remembered click
                                        // handler changes when the day, registration or sheet
                                        // changes.
                                        val payDia = remember(scope, ctx, paymentSheet, ins, d) { { pay(ins.id, d) } }
                                        Button(onClick = payDia) { Text(if (d.precioCentavos <= 0) "Obtener" else "Pagar") }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A single message line shared by every flow; whichever writes last is shown.
            msg?.let { Spacer(Modifier.height(10.dp)); Text(it, color = TzText) }
            Spacer(Modifier.height(10.dp))
            // Starts the test-payment flow, which creates no pass.
            TzGhostButton("Pago de prueba", Modifier.fillMaxWidth()) { payTest() }

            Spacer(Modifier.height(20.dp))
            Text("MIS PASES", color = TzTextDim, fontWeight = FontWeight.Bold)
            if (pases.isEmpty()) Text("Sin pases todavía.", color = TzTextDim, modifier = Modifier.padding(top = 6.dp))
            pases.forEach { p ->
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.cardColors(containerColor = TzPanel)) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${p.evento} · ${p.fechaValidez}", fontWeight = FontWeight.SemiBold)
                            // "cortesía" is added whenever otorgadoPor is non-null.
                            Text("${p.diaTipo ?: ""}${if (p.otorgadoPor != null) " · cortesía" else ""}", color = TzTextDim, style = MaterialTheme.typography.bodySmall)
                        }
                        // Only pagado == 1 counts as paid; any other value shows PENDIENTE in red.
                        Text(if (p.pagado == 1) "PAGADO" else "PENDIENTE", color = if (p.pagado == 1) TzAccent else TzRed, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
