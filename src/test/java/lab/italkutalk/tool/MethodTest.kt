/*
 * Checks Method's conversions between language codes, server numbers, dictionary indexes and
 * video-filter positions, and their defaults for unknown input. It also checks symbol filtering
 * with rebuilding from the symbol index, the email, password and YouTube-link rules, and the
 * Chinese converter. Robolectric supplies the string arrays and raw data the checks read.
 */
package lab.italkutalk.tool

import lab.italkutalk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MethodTest {

    @Test
    fun languageConversionsAgree() {
        // Server numbers: 1 Chinese, 2 English, 7 Vietnamese, 16 Russian.
        assertEquals(1, Method.getLanguageIndex("zh-TW"))
        assertEquals(2, Method.getLanguageIndex("en"))
        // The code comes back in lower case, unlike the zh-TW given to getLanguageIndex above.
        assertEquals("zh-tw", Method.getLanguageCode(1))
        assertEquals("vi", Method.getLanguageCode(7))
        // Dictionary index = server number - 1, and Google codes go both ways.
        assertEquals(15, Method.reverseServerListToLanguage(16))
        // Russian round trip: server 16 gives index 15, and index 15 gives server 16 again.
        assertEquals(16, Method.changeLanguageToServerList(15))
        assertEquals("ru", Method.getTranslationISO(Method.reverseServerListToLanguage(16)))
        assertEquals("zh-TW", Method.getTranslationISO(0))
        // zh-CN gives code 0 and code 0 gives back zh-TW, so both Chinese forms end up as zh-TW.
        assertEquals(0, Method.getTranslationCode("zh-CN"))
        assertEquals(1, Method.changeLanguageToServerList(Method.getTranslationCode("zh-TW")))
        // Video filter positions follow language_list: zh, en, ja, vi, ko, ...
        assertEquals(4, Method.changeLanguageToNew(7))
        assertEquals(7, Method.changeLanguageToOld(4))
        val res = RuntimeEnvironment.getApplication().resources
        // Positions count from 1 while the array counts from 0, hence the -1: server 7 gives
        // position 4, which is entry 3.
        assertEquals("Vietnamese", res.getStringArray(R.array.languages_for_video_filter)[Method.changeLanguageToNew(7) - 1])
        assertEquals("Russian", res.getStringArray(R.array.translation_list)[Method.reverseServerListToLanguage(16)])
        assertEquals("english", Method.getYouglishLanguageCode("en-US"))
        assertEquals("", Method.getYouglishLanguageCode("th"))
    }

    @Test
    fun unknownLanguagesFallBackToEnglish() {
        // Each conversion has its own default for input it does not know: 0 here, 1 as a
        // dictionary index or translation code, and 2 as a video position.
        assertEquals(0, Method.getLanguageIndex("xx"))
        assertEquals(1, Method.reverseServerListToLanguage(0))
        assertEquals(1, Method.getTranslationCode("xx"))
        assertEquals(2, Method.changeLanguageToNew(0))
        assertEquals(2, Method.changeLanguageToOld(99))
    }

    @Test
    fun symbolFilterAndIndexRebuildTheSentence() {
        val text = "It's well-known, isn't it?"
        val filtered = Method.symbolFilter("en", text)
        // Apostrophes go with no gap, the hyphen becomes a space, and the comma and question mark
        // are removed.
        assertEquals("Its well known isnt it", filtered)
        val symbols = Method.getSymbolIndex("en", text)
        // Keys are positions in the original text: the apostrophe at 2, the hyphen at 9, the comma
        // at 15, the apostrophe at 20 and the question mark at 25.
        assertEquals(mapOf(2 to "'", 9 to "-", 15 to ",", 20 to "'", 25 to "?"), symbols)
        // Re-inserting the symbols in key order rebuilds the sentence (the English hyphen replaces its space).
        val sb = StringBuilder(filtered)
        // Ascending order keeps each key valid, because every symbol before it is already back:
        // after the apostrophe goes in at 2, index 9 is again the space that the hyphen replaces.
        symbols.toSortedMap().forEach { (i, s) -> if (s == "-") sb.setCharAt(i, '-') else sb.insert(i, s) }
        assertEquals(text, sb.toString())
    }

    @Test
    fun charLanguagesDropSpacesAndKeepMarks() {
        assertEquals("你好嗎", Method.symbolFilter("zh-tw", "你好 嗎？"))
        // Chinese drops the space from the text but records it as a symbol at its position: 你 0, 好
        // 1, space 2, 嗎 3, ？ 4.
        assertEquals(mapOf(2 to " ", 4 to "？"), Method.getSymbolIndex("zh-tw", "你好 嗎？"))
        // Thai vowel marks are part of the word, not symbols.
        assertEquals("สวัสดี", Method.symbolFilter("th", "สวัสดี!"))
        // Trims the ends, lowercases, and collapses runs of spaces into one.
        assertEquals("hello world", Method.wordNormalize("en", "  Hello   World "))
    }

    @Test
    fun accountRules() {
        assertTrue(Method.isEmailValid("user@example.com"))
        assertFalse(Method.isEmailValid("user@"))
        assertTrue(Method.checkPassword("abc123"))
        assertFalse(Method.checkPassword("abc"))
        assertFalse(Method.checkPassword("abc 1234"))
        // Both the watch?v= form with extra parameters and the youtu.be short form give the same
        // 11-character ID.
        assertEquals("dQw4w9WgXcQ", Method.getYouTubeID("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=3"))
        assertEquals("dQw4w9WgXcQ", Method.getYouTubeID("https://youtu.be/dQw4w9WgXcQ"))
    }

    @Test
    fun zhConverterMapsFromRawData() {
        Method.initZhConverterMap(RuntimeEnvironment.getApplication())
        // The phrase wins over the single characters: 发 is 發, but 头发 is 頭髮.
        assertEquals("頭髮乾淨，發現", ZhConverterUtil.toTraditional("头发干净，发现"))
        assertEquals("头发干净，发现", ZhConverterUtil.toSimple("頭髮乾淨，發現"))
    }
}
