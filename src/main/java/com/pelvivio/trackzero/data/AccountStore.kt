/*
 * Keeps the login session in two preference files: the plain one holds user JSON, device id, last
 * email and the remember flag, and the encrypted one holds the token and saved password. On
 * construction it first copies user JSON and device id out of the encrypted store once, then moves
 * any plaintext token or password into it. Every write uses commit = true, so it reaches disk
 * before the setter returns.
 */
package com.pelvivio.trackzero.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Sesión en SharedPreferences; el token y la contraseña recordada se guardan cifrados en
 * EncryptedSharedPreferences. Al crearse migra una vez el usuario y el dispositivo guardados allí.
 */
class AccountStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("tz_session", Context.MODE_PRIVATE)

    /**
     * AES256_SIV is deterministic, so encrypted key names stay stable and lookups by name still
     * work.
     */
    private val secure: SharedPreferences = context.applicationContext.let { ctx ->
        val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            ctx, "tz_secure", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    init {
        // Runs before the plaintext move below, and reads only user_json and device_id from the
        // encrypted store.
        migrateFromEncrypted()
        // Un token o una contraseña que una versión anterior dejó sin cifrar pasan al almacén cifrado.
        for (k in listOf("jwt", "saved_pw")) prefs.getString(k, null)?.let { v ->
            secure.edit(commit = true) { putString(k, v) }; prefs.edit(commit = true) { remove(k) }
        }
    }

    var token: String?
        get() = secure.getString("jwt", null)
        set(v) { secure.edit(commit = true) { if (v == null) remove("jwt") else putString("jwt", v) } }

    var userJson: String?
        get() = prefs.getString("user_json", null)
        set(v) { prefs.edit(commit = true) { if (v == null) remove("user_json") else putString("user_json", v) } }

    /**
     * Only the token counts, so a stored userJson without a token still reads as logged out.
     */
    fun isLoggedIn(): Boolean = token != null

    val deviceId: String
        get() = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit(commit = true) { putString("device_id", it) }
        }

    var lastEmail: String?
        get() = prefs.getString("last_email", null)
        set(v) { prefs.edit(commit = true) { if (v.isNullOrBlank()) remove("last_email") else putString("last_email", v) } }

    var rememberCreds: Boolean
        get() = prefs.getBoolean("remember_creds", false)
        set(v) { prefs.edit(commit = true) { putBoolean("remember_creds", v) } }

    var savedPassword: String?
        get() = secure.getString("saved_pw", null)
        set(v) { secure.edit(commit = true) { if (v.isNullOrBlank()) remove("saved_pw") else putString("saved_pw", v) } }

    /**
     * Device id, last email, remember flag and saved password all survive logout.
     */
    fun logout() {
        token = null
        userJson = null
    }

    // Migración best-effort desde el almacén cifrado anterior (corre una sola vez); el token se
    // queda en él.
    private fun migrateFromEncrypted() {
        if (prefs.getBoolean("migrated_v33", false)) return
        // A failure while reading the encrypted store is swallowed and the flag below is still
        // set, so migration is never retried.
        runCatching {
            prefs.edit(commit = true) {
                // Existing plain values win, and encrypted ones only fill keys that are empty.
                secure.getString("user_json", null)?.let { if (prefs.getString("user_json", null) == null) putString("user_json", it) }
                secure.getString("device_id", null)?.let { if (prefs.getString("device_id", null) == null) putString("device_id", it) }
            }
        }
        prefs.edit(commit = true) { putBoolean("migrated_v33", true) }
    }
}
