/*
 * Checks StringCompareManager.getWordResult, which compares the third argument with the fourth and
 * returns a pair. The first part renders as the fourth argument with its punctuation, and the
 * second is a score that is 100 for a full match. The manager keeps the indexes of matched words
 * between calls; getCorrectIndexList exposes them and resetCorrectIndexList clears them. English
 * is scored per word and Chinese per character.
 */
package lab.italkutalk.manager

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StringCompareManagerTest {

    @Test
    fun fullMatchScoresHundredAndKeepsPunctuation() {
        val result = StringCompareManager("en").getWordResult(RuntimeEnvironment.getApplication(), false, "hello world", "Hello, world!")
        assertEquals(100, result.second)
        assertEquals("Hello, world!", result.first.toString())
    }

    @Test
    fun missedWordsLowerTheScore() {
        val manager = StringCompareManager("en")
        val result = manager.getWordResult(RuntimeEnvironment.getApplication(), false, "I like apples", "I really like green apples.")
        // Three of the five target words are matched (I, like and apples), and 3/5 gives 60; their
        // positions 0, 2 and 4 are the list getCorrectIndexList returns.
        assertEquals(60, result.second)
        assertEquals(listOf(0, 2, 4), manager.getCorrectIndexList())
    }

    @Test
    fun aResetManagerScoresARepeatedWordAgain() {
        val manager = StringCompareManager("en")
        val first = manager.getWordResult(RuntimeEnvironment.getApplication(), false, "bye bye", "Bye now, bye!")
        // Clearing the kept indexes makes the second call start with no matched words, so it has
        // to give the same score as the first.
        manager.resetCorrectIndexList()
        assertEquals(first.second, manager.getWordResult(RuntimeEnvironment.getApplication(), false, "bye bye", "Bye now, bye!").second)
    }

    @Test
    fun chineseIsScoredPerCharacter() {
        // For zh-tw each character counts as a word: 你, 好 and 嗎 all match, 3/3 gives 100, and the
        // full-width marks stay in the returned text.
        val result = StringCompareManager("zh-tw").getWordResult(RuntimeEnvironment.getApplication(), false, "你好嗎", "你好，嗎？")
        assertEquals(100, result.second)
        assertEquals("你好，嗎？", result.first.toString())
    }
}
