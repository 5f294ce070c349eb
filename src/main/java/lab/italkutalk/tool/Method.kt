package lab.italkutalk.tool

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Locale
import lab.italkutalk.R
import lab.italkutalk.helper.getPixel
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.TextToSpeechManager

object Method {

    /**
     * The server's language numbers, 1-based: the code of number n is at n - 1. The same order is
     * the index order of R.array.translation_list and R.array.languages ("language index" =
     * server number - 1). Numbers 1, 2, 3, 4, 7, 9, 10, 11 and 16 are the learnable languages.
     */
    private val serverCodes = arrayOf(
        "zh-tw", "en", "ja", "ko", "th", "id", "vi", "tl", "de", "fr", "es", "it", "pt", "ar", "hi", "ru"
    )

    /** Server numbers of the learnable languages in R.array.language_list order (zh, en, ja, vi, ko, de, fr, es, ru). */
    private val learnLanguages = intArrayOf(1, 2, 3, 7, 4, 9, 10, 11, 16)

    private val youglishNames = mapOf(
        "zh" to "chinese", "en" to "english", "ja" to "japanese", "ko" to "korean", "vi" to "vietnamese",
        "de" to "german", "fr" to "french", "es" to "spanish", "ru" to "russian"
    )

    private const val ENGLISH = 2

    /** Set by initZhConverterMap at start; the translate calls below have no context of their own. */
    @Volatile
    internal var appContext: Context? = null

    private var dictionarySpeaker: TextToSpeechManager? = null

    fun logE(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun logE(tag: String, msg: String, e: Throwable) {
        Log.e(tag, msg, e)
    }

    // region fragment navigation (every activity shows its pages in R.id.fl_fragment)
    fun switchTo(activity: AppCompatActivity?, fragment: Fragment, bundle: Bundle? = null, isClearStack: Boolean = false) {
        beginSwitch(activity, fragment, bundle, isClearStack)?.commit()
    }

    fun switchToAllowingStateLoss(activity: AppCompatActivity?, fragment: Fragment, bundle: Bundle? = null) {
        beginSwitch(activity, fragment, bundle, false)?.commitAllowingStateLoss()
    }

    private fun beginSwitch(activity: AppCompatActivity?, fragment: Fragment, bundle: Bundle?, isClearStack: Boolean) =
        activity?.supportFragmentManager?.let { fm ->
            if (isClearStack) fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            if (bundle != null) fragment.arguments = bundle
            val tag = fragment.javaClass.simpleName
            fm.beginTransaction().replace(R.id.fl_fragment, fragment, tag).addToBackStack(tag)
        }

    fun popBack(activity: AppCompatActivity?, count: Int = 1) {
        val fm = activity?.supportFragmentManager ?: return
        repeat(count) { fm.popBackStack() }
    }

    fun popBackAll(activity: AppCompatActivity?) {
        activity?.supportFragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /** Pops every page above the first one on the back stack. */
    fun popBackFirst(activity: AppCompatActivity?) {
        val fm = activity?.supportFragmentManager ?: return
        if (fm.backStackEntryCount > 1) fm.popBackStack(fm.getBackStackEntryAt(0).id, 0)
    }

    fun getCurrentFragment(activity: AppCompatActivity?): Fragment? =
        activity?.supportFragmentManager?.findFragmentById(R.id.fl_fragment)
    // endregion

    fun hideKeyBoard(activity: Activity?) {
        activity ?: return
        val view = activity.currentFocus ?: activity.window?.decorView
        hideKeyBoard(activity, view)
    }

    fun hideKeyBoard(context: Context?, view: View?) {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow(view?.windowToken ?: return, 0)
    }

    fun showKeyBoard(activity: AppCompatActivity?, editText: EditText) {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        editText.requestFocus()
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /** True when every permission is granted already; otherwise asks for the missing ones and returns false. */
    @JvmStatic
    fun requestPermission(activity: Activity, vararg permissions: String): Boolean {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return true
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), RequestCode_Permission)
        return false
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return cm?.activeNetworkInfo?.isConnected == true
    }

    fun isEmailValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** 6 to 20 characters without spaces. */
    fun checkPassword(password: String): Boolean = password.length in 6..20 && password.none { it.isWhitespace() }

    // region language numbers and codes
    /** The device language when the app offers it as a system language, else "en". */
    fun getPhoneLanguageCode(): String {
        val language = Locale.getDefault().language
        return if (learnLanguages.any { prefixOf(serverCodes[it - 1]) == language }) language else "en"
    }

    /** Server number of a language code ("zh-TW", "en", "ja"...); 0 when the app has no such language. */
    fun getLanguageIndex(code: String): Int {
        val prefix = prefixOf(code)
        return serverCodes.indexOfFirst { prefixOf(it) == prefix } + 1
    }

    /** Code of a server number ("zh-tw", "en"...), "en" for an unknown number. */
    fun getLanguageCode(language: Int): String = serverCodes.getOrNull(language - 1) ?: "en"

    /** Google Translate code of a language index. */
    fun getTranslationISO(index: Int): String =
        if (index == 0) "zh-TW" else serverCodes.getOrNull(index) ?: "en"

    /** Language index of a Google Translate code (every Chinese variant is index 0); English for an unknown code. */
    fun getTranslationCode(iso: String): Int = reverseServerListToLanguage(getLanguageIndex(iso))

    /** YouGlish's name of a learnable language, "" for any other. */
    fun getYouglishLanguageCode(code: String): String = youglishNames[prefixOf(code)] ?: ""

    /** Server number of a language index. */
    fun changeLanguageToServerList(index: Int): Int = if (index in serverCodes.indices) index + 1 else ENGLISH

    /** Language index of a server number (English for 0 and unknown numbers). */
    fun reverseServerListToLanguage(language: Int): Int =
        if (language in 1..serverCodes.size) language - 1 else ENGLISH - 1

    fun reverseLanguageToServerList(index: Int): Int = changeLanguageToServerList(index)

    /** 1-based position in R.array.languages_for_video_filter of a server number. */
    fun changeLanguageToNew(language: Int): Int =
        learnLanguages.indexOf(language).let { if (it == -1) learnLanguages.indexOf(ENGLISH) else it } + 1

    /** Server number at a 1-based position of R.array.languages_for_video_filter. */
    fun changeLanguageToOld(position: Int): Int = learnLanguages.getOrNull(position - 1) ?: ENGLISH

    private fun prefixOf(code: String) = code.substringBefore('-').substringBefore('_').lowercase(Locale.ROOT)
    // endregion

    // region symbols in practice sentences
    /** Zh, ja and th have no word spaces, so their spaces count as symbols too. */
    private fun isCharLanguage(language: String) =
        language.contains("zh") || language.contains("ja") || language.contains("th")

    private fun isSymbol(language: String, c: Char): Boolean {
        if (c.isWhitespace()) return isCharLanguage(language)
        if (c.isLetterOrDigit()) return false
        return when (Character.getType(c).toByte()) {
            Character.NON_SPACING_MARK, Character.COMBINING_SPACING_MARK, Character.ENCLOSING_MARK -> false
            else -> true
        }
    }

    /**
     * Position in text → symbol, for every character symbolFilter takes out (or, for an English
     * "-", turns into a space). Putting them back in ascending order rebuilds text.
     */
    fun getSymbolIndex(language: String, text: String): MutableMap<Int, String> {
        val map = mutableMapOf<Int, String>()
        text.forEachIndexed { i, c -> if (isSymbol(language, c)) map[i] = c.toString() }
        return map
    }

    /** Text without symbols; an English "-" becomes a space so the joined words stay apart. */
    fun symbolFilter(language: String, text: String): String {
        val sb = StringBuilder()
        for (c in text) {
            if (c == '-' && language.contains("en")) sb.append(' ')
            else if (!isSymbol(language, c)) sb.append(c)
        }
        return sb.toString()
    }

    /** Lower case, curly apostrophes made straight, spaces trimmed and single. */
    fun wordNormalize(language: String, text: String): String {
        val s = text.replace('’', '\'').replace('‘', '\'').trim().lowercase(Locale.ROOT)
        return if (isCharLanguage(language)) s else s.replace(Regex("\\s+"), " ")
    }
    // endregion

    /** The 11-character id in a YouTube link (watch?v=, youtu.be/, embed/, shorts/); the text itself when it has none. */
    fun getYouTubeID(url: String): String =
        Regex("(?:[?&]v=|youtu\\.be/|/embed/|/shorts/|/v/)([\\w-]{11})").find(url)?.groupValues?.get(1) ?: url

    // region translation and dictionary
    /** Blocking Google translation of word into language (a Google code); "" when it fails. */
    fun googleTranslate(word: String, language: String): String =
        GoogleAPI.getInstance().translate(listOf(word), language).firstOrNull() ?: ""

    /**
     * Shows query in tvOriginal and its translation (into the user's dictionary language, else the
     * app language) in tvTranslation.
     */
    fun queryDictionary(activity: AppCompatActivity, language: String, query: String, tvOriginal: TextView, tvTranslation: TextView) {
        tvOriginal.text = query
        tvTranslation.text = ""
        val sp = DataManager.instance.sp
        val target = sp?.translatedLanguage?.takeIf { it != 0 }?.let { getTranslationISO(reverseServerListToLanguage(it)) }
            ?: sp?.language?.let { if (it.contains("zh")) "zh-TW" else it } ?: "en"
        if (prefixOf(target) == prefixOf(language)) {
            tvTranslation.text = query
            return
        }
        Thread {
            query.getTranslation(activity, target, language) { tvTranslation.text = it.translatedText }
        }.start()
    }

    /** Speaks word in language with the device's speech engine at the user's speaking rate. */
    fun loadDictionaryMp3(activity: Activity, language: String, word: String) {
        dictionarySpeaker?.releaseSpeaker()
        val rate = DataManager.instance.sp?.speakRate?.takeIf { it > 0f } ?: 0.8f
        dictionarySpeaker = TextToSpeechManager(activity, object : TextToSpeechManager.SpeakerListener {
            override fun initSuccess() {
                dictionarySpeaker?.let {
                    it.setSpeechRate(rate)
                    it.setLanguage(language)
                    it.speakText(word)
                }
            }
        })
        val speaker = dictionarySpeaker
        (activity as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && dictionarySpeaker === speaker) {
                speaker?.releaseSpeaker()
                dictionarySpeaker = null
            }
        })
    }
    // endregion

    /** Fills the simplified/traditional maps of ZhConverterUtil from res/raw. */
    fun initZhConverterMap(context: Context) {
        appContext = context.applicationContext
        val characters = readPairs(context, R.raw.zh_st_characters)
        val phrases = readPairs(context, R.raw.zh_st_phrases)
        STCharactersMap.putAll(characters)
        STPhrasesMap.putAll(phrases)
        characters.forEach { (s, t) -> TSCharactersMap.putIfAbsent(t, s) }
        phrases.forEach { (s, t) -> TSPhrasesMap.putIfAbsent(t, s) }
    }

    /** Lines "simplified<TAB>traditional [more traditional forms]"; the first form is used. */
    private fun readPairs(context: Context, raw: Int): List<Pair<String, String>> =
        context.resources.openRawResource(raw).bufferedReader().useLines { lines ->
            lines.mapNotNull { line ->
                val parts = line.split('\t')
                if (parts.size < 2 || line.startsWith("#")) null
                else parts[0] to parts[1].split(' ')[0]
            }.toList()
        }

    fun showBottomToast(context: Context?, msg: String) {
        context ?: return
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).apply {
            setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, context.getPixel(80))
        }.show()
    }
}
