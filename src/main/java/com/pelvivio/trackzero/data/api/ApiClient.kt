/*
 * Builds an ApiService whose calls run through an OkHttp client and whose bodies are decoded by a
 * lenient kotlinx JSON setup. Interceptors run in the order they are added: the auth header is
 * attached first, then LogInterceptor and HttpLoggingInterceptor see the request with that header
 * already on it.
 */
package com.pelvivio.trackzero.data.api

import com.pelvivio.trackzero.App
import com.pelvivio.trackzero.BuildConfig
import com.pelvivio.trackzero.data.AccountStore
import com.pelvivio.trackzero.diag.LogInterceptor
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiClient {
    /**
     * Unknown response keys are skipped instead of failing decoding. With explicitNulls off, null
     * properties are left out when encoding, and absent nullable fields decode as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    fun build(account: AccountStore): ApiService {
        val auth = Interceptor { chain ->
            val req = chain.request().newBuilder().apply {
                // The token is read on each request, not at build time, so a later login or logout
                // takes effect without rebuilding; with no token the header is omitted.
                account.token?.let { header("Authorization", "Bearer $it") }
            }.build()
            chain.proceed(req)
        }
        val logging = HttpLoggingInterceptor().apply {
            // BASIC logs only the request and response lines, and release builds log nothing
            // through this interceptor.
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
        }
        val client = OkHttpClient.Builder()
            .addInterceptor(auth)
            .addInterceptor(LogInterceptor())
            .addInterceptor(logging)
            .build()
        // Retrofit rejects a base URL whose path does not end in '/', and the relative paths in
        // ApiService resolve against it.
        return Retrofit.Builder()
            .baseUrl(App.BACKEND_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ApiService::class.java)
    }
}
