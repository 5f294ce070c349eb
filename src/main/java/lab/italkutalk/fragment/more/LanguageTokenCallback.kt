/*
 * Takes the string delivered by tryFireBaseGetToken, maps the stored grid position to a language
 * code, and sends both, plus that code's language index, to DataManager.
 */
package lab.italkutalk.fragment.more

import lab.italkutalk.data.user.SystemLanguageReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method

internal class LanguageTokenCallback(private val position: Int) : (String) -> Unit {

    override fun invoke(it: String) {
        // The branch order must follow the order of the grid's language_list entries; position 3
        // gives "vi", and any position above 8 falls back to "en".
        val name = when (position) {
            0 -> "zh"
            1 -> "en"
            2 -> "ja"
            3 -> "vi"
            4 -> "ko"
            5 -> "de"
            6 -> "fr"
            7 -> "es"
            8 -> "ru"
            else -> "en"
        }
        val languageIndex = Method.getLanguageIndex(name)
        DataManager.getInstance().doSystemLanguage(SystemLanguageReq(it, name, languageIndex))
    }
}
