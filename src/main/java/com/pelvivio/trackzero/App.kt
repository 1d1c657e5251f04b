package com.pelvivio.trackzero

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.pelvivio.trackzero.data.AccountStore
import com.pelvivio.trackzero.data.LapQueue
import com.pelvivio.trackzero.data.LocalCatalog
import com.pelvivio.trackzero.data.api.ApiClient
import com.pelvivio.trackzero.data.api.ApiService
import com.pelvivio.trackzero.diag.TzLog
import com.pelvivio.trackzero.diag.TzLogUploader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Service locator tiny: instancia lo compartido una sola vez.
 */
object App {
    lateinit var account: AccountStore
        private set
    lateinit var api: ApiService
        private set

    /** URL base del backend; se puede cambiar antes de init (p. ej. hacia el stand-in local). */
    @Volatile var BACKEND_URL = "https://backend.example/api/"
    /** Salas en vivo (WebSocket) junto al backend. */
    val LIVE_URL: String get() = BACKEND_URL.replaceFirst("http", "ws").removeSuffix("api/") + "live/"
    /** Servicio del clima. */
    @Volatile var WEATHER_URL = "https://api.open-meteo.com/"

    fun init(context: Context) {
        // Repeat calls return here; account doubles as the init flag, so it must be assigned
        // before anything else.
        if (::account.isInitialized) return
        account = AccountStore(context)
        api = ApiClient.build(account)
        // Long-lived helpers get the application context so no Activity is held.
        val app = context.applicationContext
        // Diagnóstico: iniciar el log con la cuenta actual y reintentar el
        // envío pendiente.
        TzLog.init(app, if (account.token != null) "user" else "anon", account.deviceId)
        TzLogUploader.retry(app)

        // Cargar el catálogo local en background.
        Thread { LocalCatalog.ensureLoaded(app) }.start()

        // Bitácora offline: cola persistente + drenado inicial.
        LapQueue.init(app)
        val scope = CoroutineScope(Dispatchers.IO)
        // runCatching keeps a failed flush from crashing the IO scope.
        scope.launch { runCatching { LapQueue.flush(api) } }
        // Auto-drenar al volver la red.
        try {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            // Registered once per process and never removed; each available default network
            // launches another flush.
            cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    scope.launch { runCatching { LapQueue.flush(api) } }
                }
            })
        } catch (_: Exception) { /* sin callback de red: se ignora */ }
    }
}
