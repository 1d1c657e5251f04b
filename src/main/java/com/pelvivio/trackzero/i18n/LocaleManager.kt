package com.pelvivio.trackzero.i18n

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Idiomas que ofrece TrackZero. El valor guardado se aplica a ESTA app
 * aunque el sistema esté en otro idioma.
 */
object LocaleManager {

    val SUPPORTED = listOf("es", "en", "de", "fr", "zh", "ja", "ko", "ru")

    private const val PREFS = "tz_locale"
    private const val KEY = "lang"

    /** Idioma elegido (por defecto español). */
    fun lang(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "es") ?: "es"

    fun save(context: Context, code: String) {
        // An unsupported code is stored as "es", so lang returns only listed codes unless the
        // preference was written elsewhere.
        val c = if (code in SUPPORTED) code else "es"
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, c).apply()
    }

    /**
     * Envuelve el Context con el idioma elegido.
     */
    fun wrap(base: Context): Context {
        val locale = Locale(lang(base))
        // This also changes the process-wide default locale, so formatting through
        // Locale.getDefault() follows the chosen language.
        Locale.setDefault(locale)
        val cfg = Configuration(base.resources.configuration)
        cfg.setLocale(locale)
        return base.createConfigurationContext(cfg)
    }
}
