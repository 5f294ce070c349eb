package lab.italkutalk.tool

import com.google.auth.oauth2.GoogleCredentials
import com.google.auth.oauth2.ServiceAccountCredentials
import com.google.cloud.translate.Translate
import com.google.cloud.translate.TranslateOptions
import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.manager.DataManager
import java.net.URI

/**
 * Blocking Google Cloud translation (call it off the main thread), with the service account of
 * res/raw/credentials and the host of the app's server, like Translate.kt.
 */
class GoogleAPI private constructor() {
    companion object {
        private val api = GoogleAPI()

        fun getInstance(): GoogleAPI = api

        /** The service account with its token endpoint on the app's server, which the translate host follows too. */
        fun onServer(credentials: GoogleCredentials): GoogleCredentials =
            (credentials as ServiceAccountCredentials).toBuilder().setTokenServerUri(URI(DataManager.instance.serverUrl + "token")).build()
    }

    /** Translates text into the language at index language of R.array.translation_list; [""] on failure. */
    fun translate(text: String, language: Int): List<String> = translate(listOf(text), Method.getTranslationISO(language))

    internal fun translate(texts: List<String>, targetLanguage: String): List<String> {
        return try {
            service().translate(texts, Translate.TranslateOption.targetLanguage(targetLanguage), Translate.TranslateOption.model("nmt"))
                .map { it.translatedText }
        } catch (e: Exception) {
            DataManager.instance.doExceptionLog(ExceptionLogReq("GoogleAPI_translate", e.toString()))
            e.printStackTrace()
            texts.map { "" }
        }
    }

    private fun service(): Translate {
        val context = Method.appContext ?: throw IllegalStateException("No context: Method.initZhConverterMap has not run")
        return context.resources.openRawResource(R.raw.credentials).use { stream ->
            TranslateOptions.newBuilder().setCredentials(onServer(GoogleCredentials.fromStream(stream))).setHost(DataManager.instance.serverUrl)
                .build().service
        }
    }
}
