/*
 * Builds a telemetry PDF from the session details and finished laps, shares it, and reports the
 * result through two Compose states. The header info and one row per lap are built first.
 * Generation and sharing then run in that order, so a failure in either skips the success message.
 * Any exception becomes the error text instead, and the busy flag is cleared on every path.
 */
package com.pelvivio.trackzero.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.pelvivio.trackzero.telemetry.LapRow
import com.pelvivio.trackzero.telemetry.LapTelemetry
import com.pelvivio.trackzero.telemetry.TeleSheetInfo
import com.pelvivio.trackzero.telemetry.TelemetryPdf

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Genera el PDF de telemetría, lo comparte y actualiza el mensaje y el estado de ocupado.
internal fun exportTelemetryPdf(
    piloto: String, vehiculo: String, autodromo: String, config: String,
    recordMs: Long?, idealCalc: Long?, laps: List<DoneLap>,
    ctx: Context, tele: LapTelemetry, ref: LapTelemetry?,
    pdfMsg: MutableState<String?>, busy: MutableState<Boolean>,
) {
    try {
        // Export time from the current clock, formatted day/month/year with a 24-hour clock.
        val fecha = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())
        val info = TeleSheetInfo(piloto, vehiculo, autodromo, config, fecha,
            null, recordMs, idealCalc)
        val rows = laps.map { LapRow(it.numero, it.ms, it.sectores, it.best) }
        val file = TelemetryPdf.generate(ctx, info, tele, ref, rows)
        TelemetryPdf.share(ctx, file)
        pdfMsg.value = "PDF generado ✓"
    } catch (e: Exception) {
        pdfMsg.value = "No se pudo generar el PDF: ${e.message}"
    } finally { busy.value = false }
}
