/*
 * Builds contexts and strings in the language chosen inside the app, so native Android text
 * follows the Flutter setting.
 */
package ir.teldatra.vpn_client

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object SnetStrings {
    fun wrap(context: Context): Context {
        val locale = resolve(context)
        // Works on a copy of the configuration, so only the locale changes and the original
        // context is left as it was.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    fun get(context: Context, id: Int): String = wrap(context).getString(id)

    // Reads the in-app language choice that Flutter's shared_preferences keeps
    // under the flutter.* namespace, falling back to the system language.
    fun resolve(context: Context): Locale {
        val stored = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString("flutter.ui.locale", null)
        if (stored == "en") return Locale.ENGLISH
        if (stored == "fa") return Locale("fa")
        // An absent or unknown stored value falls to the system's first locale. Any language other
        // than fa maps to English.
        val system = context.resources.configuration.locales[0]
        return if (system.language == "fa") Locale("fa") else Locale.ENGLISH
    }
}
