/*
 * Sets a Configuration's locale from the language code stored in user preferences. A second form
 * takes the configuration as a parameter.
 */
package lab.italkutalk.helper

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

import lab.italkutalk.tool.UserInfoSharedPreferences

/**
 * Only zh, ja and vi get a country; any other or unset code falls back to English.
 */
fun Configuration.setLanguage(context: Context) {
    setLocale(
        when (UserInfoSharedPreferences(context).language) {
            "zh" -> Locale("zh", "TW")
            "ja" -> Locale("ja", "JP")
            "vi" -> Locale("vi", "VN")
            "ko" -> Locale("ko")
            "es" -> Locale("es")
            "de" -> Locale("de")
            "fr" -> Locale("fr")
            "ru" -> Locale("ru")
            else -> Locale.ENGLISH
        }
    )
}

@JvmName("setLanguageOf") fun setLanguage(configuration: Configuration, context: Context) = configuration.setLanguage(context)
