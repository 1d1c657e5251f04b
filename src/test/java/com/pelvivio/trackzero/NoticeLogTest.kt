/*
 * Checks push handling and the diagnostic log upload. Incoming messages go through
 * TrackMessagingService, which stores them in NotifStore and posts notifications. A log upload
 * that fails while the backend is offline stays in the "tz_logs" preferences under "pending" as
 * "path|mode". It is sent once TzLogUploader.retry runs with the network back.
 */
package com.pelvivio.trackzero

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.pelvivio.trackzero.data.NotifStore
import com.pelvivio.trackzero.diag.TzLog
import com.pelvivio.trackzero.diag.TzLogUploader
import com.pelvivio.trackzero.notifications.TrackMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J22 (avisos push) y J23 (log de diagnóstico y su subida con reintento). */
@RunWith(RobolectricTestRunner::class)
class NoticeLogTest {
    private lateinit var app: android.app.Application

    /**
     * NotifStore keeps its data across tests in the same application context, so it is cleared to
     * give known counts and order.
     */
    @Before fun setUp() { app = TestBackend.prepare(); NotifStore.clear(app) }

    /**
     * Polls every 50 ms for up to 10 s and returns quietly on timeout. The assertion after it then
     * reports the failure.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    @Test fun pushIsStoredAndNotificationOpensMainActivity() {
        val svc = Robolectric.buildService(TrackMessagingService::class.java).create().get()
        // The first message carries notification keys and the second only data keys; both must be
        // stored and shown.
        svc.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.title", "Bandera"); putString("gcm.n.body", "Amarilla") }))
        svc.onMessageReceived(RemoteMessage(Bundle().apply { putString("title", "Aviso"); putString("body", "Solo datos") }))
        // Newest first: "Aviso" arrived second and is listed first.
        assertEquals(listOf("Aviso", "Bandera"), NotifStore.all(app).map { it.title })
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(setOf("Amarilla", "Solo datos"), shown.map { it.extras.getCharSequence("android.text").toString() }.toSet())
        // Opening the last posted notification starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(shown.last().contentIntent).savedIntent.component!!.className)
    }

    @Test fun notifStoreKeepsNewestHundred() {
        // After 105 adds only 100 remain. The newest is n104 and the oldest kept is n5, so n0 to
        // n4 were dropped.
        repeat(105) { NotifStore.add(app, "n$it", "") }
        val all = NotifStore.all(app)
        assertEquals(100, all.size)
        assertEquals("n104", all.first().title)
        assertEquals("n5", all.last().title)
    }

    @Test fun sessionLogExistsAndFailedUploadStaysQueued() {
        // App.init corre una vez por proceso; aquí se repite su arranque del log en este contexto.
        TzLog.init(app, "user", App.account.deviceId)
        // Runs after TzLog.init above, which leaves an app session file in its directory.
        assertTrue(TzLog.dir()!!.listFiles()!!.any { it.name.startsWith("sesion_") && it.name.endsWith("_app.txt") })
        TestBackend.newPilot("Loga")
        val before = TestBackend.backend.logs.size
        val f = File(app.filesDir, "sesion_prueba_race.txt").apply { writeText("=== INICIO CARRERA ===\n") }
        val prefs = app.getSharedPreferences("tz_logs", Context.MODE_PRIVATE)
        TestBackend.backend.offline = true
        // With the backend offline the upload fails; the 500 ms sleep gives that attempt time to
        // finish before the check.
        TzLogUploader.upload(app, f, "race")
        Thread.sleep(500)
        assertEquals(setOf("${f.absolutePath}|race"), prefs.getStringSet("pending", null))
        TestBackend.backend.offline = false
        // Once the network is back, retry re-sends what is pending. The set empties only after the
        // backend has stored the file.
        TzLogUploader.retry(app)
        waitFor { prefs.getStringSet("pending", null).isNullOrEmpty() }
        assertEquals(before + 1, TestBackend.backend.logs.size)
        assertEquals("race", TestBackend.backend.logs.last().mode)
        assertTrue(TestBackend.backend.logs.last().text.contains("INICIO CARRERA"))
    }
}
