package com.pelvivio.trackzero.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Sesión en SharedPreferences sin cifrar; al crearse migra una vez los datos guardados
 * en EncryptedSharedPreferences.
 */
class AccountStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("tz_session", Context.MODE_PRIVATE)

    init { migrateFromEncrypted(context.applicationContext) }

    var token: String?
        get() = prefs.getString("jwt", null)
        set(v) { prefs.edit(commit = true) { if (v == null) remove("jwt") else putString("jwt", v) } }

    var userJson: String?
        get() = prefs.getString("user_json", null)
        set(v) { prefs.edit(commit = true) { if (v == null) remove("user_json") else putString("user_json", v) } }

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
        get() = prefs.getString("saved_pw", null)
        set(v) { prefs.edit(commit = true) { if (v.isNullOrBlank()) remove("saved_pw") else putString("saved_pw", v) } }

    fun logout() {
        token = null
        userJson = null
    }

    // Migración best-effort desde el almacén cifrado anterior (corre una sola vez).
    private fun migrateFromEncrypted(ctx: Context) {
        if (prefs.getBoolean("migrated_v33", false)) return
        runCatching {
            val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            val old = EncryptedSharedPreferences.create(
                ctx, "tz_secure", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            prefs.edit(commit = true) {
                old.getString("jwt", null)?.let { if (prefs.getString("jwt", null) == null) putString("jwt", it) }
                old.getString("user_json", null)?.let { if (prefs.getString("user_json", null) == null) putString("user_json", it) }
                old.getString("device_id", null)?.let { if (prefs.getString("device_id", null) == null) putString("device_id", it) }
            }
        }
        prefs.edit(commit = true) { putBoolean("migrated_v33", true) }
    }
}
