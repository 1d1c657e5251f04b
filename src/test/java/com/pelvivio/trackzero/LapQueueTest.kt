package com.pelvivio.trackzero

import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.trackzero.data.LapQueue
import com.pelvivio.trackzero.data.api.VueltaRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J24: la cola de vueltas sube en orden, guarda las que fallan y se vacía cuando vuelve la red. */
@RunWith(RobolectricTestRunner::class)
class LapQueueTest {
    @Before fun setUp() { TestBackend.prepare(); LapQueue.init(ApplicationProvider.getApplicationContext()) }

    @Test fun flushKeepsOrderAndFailures() = runBlocking {
        TestBackend.newPilot("Cola")
        runCatching { LapQueue.flush(App.api) }
        TestBackend.backend.offline = true
        LapQueue.add(VueltaRequest(2, 21, 90_000, 1))
        LapQueue.add(VueltaRequest(2, 21, 0, 2))        // el servidor la rechaza
        LapQueue.add(VueltaRequest(2, 21, 88_000, 3))
        assertEquals(0, LapQueue.flush(App.api))           // sin red nada sale
        assertEquals(3, LapQueue.getPendingCount())
        TestBackend.backend.offline = false
        TestBackend.log.clear()
        assertEquals(2, LapQueue.flush(App.api))
        assertEquals(1, LapQueue.getPendingCount())
        assertEquals(listOf("vuelta 1 ", "vuelta 3 "), TestBackend.log.filter { it.startsWith("vuelta") }.map { it.substring(0, 9) })
        // El drenado del arranque y el del callback de red a la vez: cada vuelta sale una vez.
        (4..7).forEach { LapQueue.add(VueltaRequest(2, 21, 90_000L + it, it)) }
        TestBackend.log.clear()
        listOf(async(Dispatchers.IO) { LapQueue.flush(App.api) }, async(Dispatchers.IO) { LapQueue.flush(App.api) }).awaitAll()
        assertEquals(4, TestBackend.log.count { it.startsWith("vuelta") })
        assertEquals(1, LapQueue.getPendingCount())
    }

    @Test fun networkCallbackFlushesTheQueue() = runBlocking {
        // Una JVM por clase: el App.init de esta prueba registró su callback de red en este teléfono.
        TestBackend.newPilot("Red")
        runCatching { LapQueue.flush(App.api) }
        TestBackend.backend.offline = true
        LapQueue.add(VueltaRequest(2, 21, 91_000, 1))
        assertEquals(0, LapQueue.flush(App.api))
        TestBackend.backend.offline = false
        val cm = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        val t = System.currentTimeMillis()
        while (LapQueue.getPendingCount() > 0 && System.currentTimeMillis() - t < 10_000) Thread.sleep(50)
        assertEquals(0, LapQueue.getPendingCount())
    }
}
