/*
 * Scores an answer against a reference sentence and builds a coloured copy of that sentence for
 * display. getWordResult normalizes both texts and splits them into words (at whitespace, or one
 * per character for ja, zh and th). wordCompare and matchNext then walk the answer words
 * recursively and record matched reference positions in correctIndexList. wordAppearCountMap
 * counts the occurrences of each word already used, so a repeated word maps to a later occurrence.
 * The display words are appended with unmatched ones in red, symbols are put back at their
 * offsets, and the share of matched reference words comes back as a percentage. Both collections
 * persist between calls, so resetCorrectIndexList has to run before a new pair is scored.
 */
package lab.italkutalk.manager

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.tool.Method

/**
 * The language is tested with contains, so any code that contains one of the listed two-letter
 * substrings selects that rule. A code that matches neither group produces no words at all.
 */
class StringCompareManager(private val language: String) {
    /**
     * Positions in the reference word list (content in getWordResult) that matched an answer word.
     * Within one comparison an entry is added only when it is larger than the last one, so the
     * list stays strictly increasing. getWordResult never clears it.
     */
    internal val correctIndexList = arrayListOf<Int>()
    /**
     * How many occurrences of each reference word have been matched so far. getRealIndex and
     * fixIndex use it to skip occurrences already used. resetCorrectIndexList clears it too.
     */
    private val wordAppearCountMap = mutableMapOf<String, Int>()

    /**
     * Returns the reference sentence as styled text plus the matched percentage, truncated to an
     * Int between 0 and 100. content is the reference, and the words of userAnswer are searched
     * for in it.
     */
    fun getWordResult(
        context: Context,
        isChineseSimple: Boolean,
        userAnswer: String,
        content: String,
        contentSimple: String = ""
    ): Pair<SpannableStringBuilder, Int> {
        val wordNormalizeStr4Item1 = Method.wordNormalize(language, userAnswer)

        val symbolFilterStr4Item1 = Method.symbolFilter(language, wordNormalizeStr4Item1)

        val goalWordList = arrayListOf<String>()
        goalWordList.addAll(getPerWord(symbolFilterStr4Item1))

        val wordNormalizeStr4Item2 = Method.wordNormalize(language, content)

        // Only the reference is lower-cased; the string equality used below is case-sensitive.
        val symbolFilterStr4Item2 = Method.symbolFilter(language, wordNormalizeStr4Item2).toLowerCase()

        val resultWordList = arrayListOf<String>()
        resultWordList.addAll(getPerWord(symbolFilterStr4Item2))
        // The reference words are passed as goalWordList and the answer words as resultWordList,
        // so correctIndexList ends up holding positions in the reference.
        wordCompare(
            goalWordList = resultWordList,
            resultWordList = goalWordList,
            index = 0
        )

        val showContent = if (isChineseSimple) contentSimple else content
        // Indices found by comparing content are applied by position to this list, so
        // contentSimple must split into the same words, in the same order, as content.
        val showContentList = getPerWord(Method.symbolFilter(language, showContent))
        val ssb = SpannableStringBuilder("")
        // The map is taken from content even when contentSimple is shown, and its keys are used as
        // character offsets into ssb below.
        val symbolIndexMap: MutableMap<Int, String> = Method.getSymbolIndex(language, content)
        val correctIndex = getCorrectIndexList()
        var i = 0
        showContentList.forEach {
            // Space-separated languages get one space between words and none before the first.
            // Words in ja, zh and th are single characters and are joined directly.
            if (language.contains("en") ||
                language.contains("es") ||
                language.contains("fr") ||
                language.contains("de") ||
                language.contains("vi") ||
                language.contains("ru") ||
                language.contains("ko")
            ) {
                if (ssb.isNotEmpty()) {
                    ssb.append(" ")
                }
            }

            if (i !in correctIndex) { //index is not in the correctIndex list, make the text red
                val inColorText = SpannableString(it)
                inColorText.setSpan(
                    ForegroundColorSpan(Color.parseColor("#EA0000")), 0,
                    inColorText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                ssb.append(inColorText)
            } else {
                ssb.append(it)
            }

            i++
        }
        // Keys are applied in ascending order, so each symbol goes in after every smaller-key
        // symbol and each key is an offset into the text as it grows. Example: "hi there" with {2:
        // ","} becomes "hi, there".
        symbolIndexMap.toSortedMap().forEach {
            try {
                //special symbol process
                if (language.contains("en") && it.value == "-") {
                    val inColorText = SpannableString(it.value)
                    inColorText.setSpan(
                        ForegroundColorSpan(
                            context.resources.getColor(
                                R.color.black,
                                null
                            )
                        ), 0,
                        inColorText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )

                    ssb.removeRange(it.key, it.key + 2)

                    // For an English hyphen, the character at the key offset is overwritten with
                    // the black hyphen instead of the hyphen being inserted.
                    ssb.replace(it.key, it.key + 1, inColorText)
                } else {
                    val inColorText = SpannableString(it.value)
                    inColorText.setSpan(
                        ForegroundColorSpan(
                            context.resources.getColor(
                                R.color.black,
                                null
                            )
                        ), 0,
                        inColorText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )

                    // The red spans are SPAN_INCLUSIVE_EXCLUSIVE, so text inserted at the start of
                    // a red word would take on its colour. The explicit black span keeps the
                    // symbol uncoloured.
                    ssb.insert(it.key, inColorText)
                }
            } catch (e: Exception) {
                // An offset beyond the end of ssb throws. The failure is logged and the remaining
                // symbols are still processed.
                DataManager.getInstance()
                    .doExceptionLog(
                        ExceptionLogReq(
                            "StringCompareManager_symbolIndexMap.toSortedMap()",
                            e.toString()
                        )
                    )
                e.printStackTrace()
            }
        }

        val matchNum = correctIndex.size
        val totalWord = resultWordList.size
        // Example: 2 of 3 reference words matched gives 66.66…, truncated to 66. With no reference
        // words, 0/0 is NaN, which toInt turns into 0.
        val matchPercent = (matchNum.toFloat() / totalWord * 100).toInt()


        return Pair(ssb, matchPercent)
    }

    /**
     * Returns a copy, so callers cannot change the recorded positions.
     */
    fun getCorrectIndexList(): ArrayList<Int> {
        val list = arrayListOf<Int>()
        list.addAll(correctIndexList)
        return list
    }

    /**
     * getWordResult only ever adds to both collections, so this call is what separates one scoring
     * from the next.
     */
    fun resetCorrectIndexList() {
        correctIndexList.clear()
        wordAppearCountMap.clear()
    }

    /**
     * Returns one single-character string for each Char of text.
     */
    fun getPerChar(text: String): ArrayList<String> {
        val list = arrayListOf<String>()
        for (char in text) {
            list.add(char.toString())
        }
        return list
    }

    /**
     * Compares position by position: index i is recorded when both lists hold the same string at
     * i, and shifted words are not searched for. Past the end of resultWordList, getOrNull yields
     * null and nothing further matches. This adds to correctIndexList but leaves
     * wordAppearCountMap untouched.
     */
    fun charCompare(goalWordList: ArrayList<String>, resultWordList: ArrayList<String>) {
        var i = 0
        goalWordList.forEach {
            if (it == resultWordList.getOrNull(i)) {
                correctIndexList.add(i)
            }
            i++
        }
    }

    private fun getPerWord(text: String): ArrayList<String> {
        val list = arrayListOf<String>()
        when {
            language.contains("en") ||
                    language.contains("es") ||
                    language.contains("fr") ||
                    language.contains("de") ||
                    language.contains("vi") ||
                    language.contains("ru") ||
                    language.contains("ko") -> {
                var start = 0
                // Example: "a  b " splits at each whitespace character. The empty piece between
                // the two spaces is skipped, giving "a" and "b".
                Regex("\\s").findAll(text)
                    .forEach {
                        val end = it.range.first
                        val textWord = text.substring(start, end)
                        if (textWord.isNotEmpty()) {
                            list.add(textWord)
                        }
                        start = end + 1
                    }
                // The piece after the last whitespace is added even when it is empty, so "a  b "
                // ends as ["a", "b", ""] and these languages always yield at least one entry.
                val lastWord = text.substring(start, text.length)
                list.add(lastWord)
            }
            language.contains("ja") ||
                    language.contains("zh") ||
                    language.contains("th") -> {
                // Each Char counts as one word here.
                text.forEach {
                    list.add(it.toString())
                }
            }
        }
        return list
    }

    /**
     * Finds the answer word at index in the reference, starting from its first occurrence. On a
     * hit it picks which occurrence to record and passes on to matchNext. On a miss it moves to
     * the next answer word. Example: reference ["i","like","cats"] and answer ["i","like","dogs"].
     * "i" records 0 and matchNext records 1. "cats" vs "dogs" fails, "dogs" is not found, and the
     * recursion ends with [0, 1].
     */
    private fun wordCompare(
        goalWordList: ArrayList<String>,
        resultWordList: ArrayList<String>,
        index: Int
    ) {
        // Stops once every answer word has been tried.
        if (index + 1 > resultWordList.size)
            return
        // indexOf always gives the first occurrence; the branches below may move the candidate to
        // a later one.
        val i = goalWordList.indexOf(resultWordList[index])
        if (i != -1) { //match one word, search the next one
            // The first occurrence is already recorded, so getRealIndex moves to the first
            // occurrence not yet counted. Example: reference ["a","b","a"] with "a" counted once
            // gives 2.
            if (correctIndexList.filter { it == i }.isNotEmpty()) {
                val realIndex = getRealIndex(goalWordList, i)
                // If that occurrence still lies before the last recorded position, fixIndex tries
                // one occurrence further.
                if (
                    correctIndexList.isNotEmpty() &&
                    realIndex < correctIndexList.last()
                ) {
                    val fixIndex = fixIndex(goalWordList, realIndex)
                    // A candidate that is not beyond the last recorded position is skipped without
                    // being recorded. Matching still goes on from the reference position after it,
                    // which keeps correctIndexList increasing.
                    if (correctIndexList.isNotEmpty() &&
                        fixIndex <= correctIndexList.last()
                    ) {
                        matchNext(
                            goalWordList = goalWordList,
                            resultWordList = resultWordList,
                            index = fixIndex + 1,
                            secondIndex = index + 1
                        )
                        return
                    }
                    correctIndexList.add(fixIndex) //only when the word first appeared could be recorded
                    val word = goalWordList[fixIndex]
                    // Counting the word makes the next getRealIndex or fixIndex call for it skip
                    // this occurrence.
                    wordAppearCount(word)
                    matchNext(
                        goalWordList = goalWordList,
                        resultWordList = resultWordList,
                        index = fixIndex + 1,
                        secondIndex = index + 1
                    )
                    return
                }
                if (correctIndexList.isNotEmpty() &&
                    realIndex <= correctIndexList.last()
                ) {
                    matchNext(
                        goalWordList = goalWordList,
                        resultWordList = resultWordList,
                        index = realIndex + 1,
                        secondIndex = index + 1
                    )
                    return
                }
                correctIndexList.add(realIndex) //only when the word first appeared could be recorded
                val word = goalWordList[realIndex]
                wordAppearCount(word)
                matchNext(
                    goalWordList = goalWordList,
                    resultWordList = resultWordList,
                    index = realIndex + 1,
                    secondIndex = index + 1
                )
                return
            }
            if (correctIndexList.isNotEmpty() &&
                i < correctIndexList.last()
            ) { //the word of two sentence may vary, find the next exactly equals one
                // fixIndex skips one occurrence more than the count. Example: with "a" counted 0
                // times in ["a","b","a"], it returns 2.
                val realIndex = fixIndex(goalWordList, i)
                if (correctIndexList.isNotEmpty() &&
                    realIndex <= correctIndexList.last()
                ) {
                    matchNext(
                        goalWordList = goalWordList,
                        resultWordList = resultWordList,
                        index = realIndex + 1,
                        secondIndex = index + 1
                    )
                    return
                }
                correctIndexList.add(realIndex) //only when the word first appeared could be recorded
                val word = goalWordList[realIndex]
                wordAppearCount(word)
                matchNext(
                    goalWordList = goalWordList,
                    resultWordList = resultWordList,
                    index = realIndex + 1,
                    secondIndex = index + 1
                )
                return
            }
            // Here i is greater than the last recorded position, or nothing is recorded yet, so it
            // is added directly.
            correctIndexList.add(i) //only when the word first appeared could be recorded
            val word = goalWordList[i]
            wordAppearCount(word)
            matchNext(
                goalWordList = goalWordList,
                resultWordList = resultWordList,
                index = i + 1,
                secondIndex = index + 1
            ) //match one word, search the next one
        } else {
            wordCompare(
                goalWordList = goalWordList,
                resultWordList = resultWordList,
                index = index + 1
            )
        }
    }

    /**
     * Continues an aligned run by comparing the reference word at index with the answer word at
     * secondIndex, so consecutive matches advance both lists together. A match is recorded with
     * the same occurrence rules as in wordCompare. A mismatch restarts a full search for the
     * answer word at secondIndex.
     */
    private fun matchNext(
        goalWordList: ArrayList<String>,
        resultWordList: ArrayList<String>,
        index: Int,
        secondIndex: Int
    ) {
        // Ends when the answer is exhausted.
        if (secondIndex + 1 > resultWordList.size)
            return
        // Ends when the reference is exhausted; any answer words after secondIndex are then not
        // examined.
        if (index + 1 > goalWordList.size)
            return
        if (goalWordList[index] == resultWordList[secondIndex]) {
            if (correctIndexList.filter { it == index }.isNotEmpty()) {
                val realIndex = getRealIndex(goalWordList, index)
                if (correctIndexList.isNotEmpty() &&
                    realIndex < correctIndexList.last()
                ) {
                    val fixIndex = fixIndex(goalWordList, realIndex)
                    if (correctIndexList.isNotEmpty() &&
                        fixIndex <= correctIndexList.last()
                    ) {
                        matchNext(
                            goalWordList = goalWordList,
                            resultWordList = resultWordList,
                            index = fixIndex + 1,
                            secondIndex = secondIndex + 1
                        )
                        return
                    }
                    correctIndexList.add(fixIndex) //only when the word first appeared could be recorded
                    val word = goalWordList[fixIndex]
                    wordAppearCount(word)
                    matchNext(
                        goalWordList = goalWordList,
                        resultWordList = resultWordList,
                        index = fixIndex + 1,
                        secondIndex = secondIndex + 1
                    )
                    return
                }
                if (correctIndexList.isNotEmpty() &&
                    realIndex <= correctIndexList.last()
                ) {
                    matchNext(
                        goalWordList = goalWordList,
                        resultWordList = resultWordList,
                        index = realIndex + 1,
                        secondIndex = secondIndex + 1
                    )
                    return
                }
                correctIndexList.add(realIndex) //only when the word first appeared could be recorded
                val word = goalWordList[realIndex]
                wordAppearCount(word)
                matchNext(
                    goalWordList = goalWordList,
                    resultWordList = resultWordList,
                    index = realIndex + 1,
                    secondIndex = secondIndex + 1
                )
                return
            }
            if (correctIndexList.isNotEmpty() &&
                index < correctIndexList.last()
            ) {
                val realIndex = fixIndex(goalWordList, index)
                if (correctIndexList.isNotEmpty() &&
                    realIndex <= correctIndexList.last()
                ) {
                    matchNext(
                        goalWordList = goalWordList,
                        resultWordList = resultWordList,
                        index = realIndex + 1,
                        secondIndex = secondIndex + 1
                    )
                    return
                }
                correctIndexList.add(realIndex) //only when the word first appeared could be recorded
                val word = goalWordList[realIndex]
                wordAppearCount(word)
                matchNext(
                    goalWordList = goalWordList,
                    resultWordList = resultWordList,
                    index = realIndex + 1,
                    secondIndex = secondIndex + 1
                )
                return
            }
            correctIndexList.add(index) //only when the word first appeared could be recorded
            val word = goalWordList[index]
            wordAppearCount(word)
            matchNext(
                goalWordList = goalWordList,
                resultWordList = resultWordList,
                index = index + 1,
                secondIndex = secondIndex + 1
            )
        } else {
            // The current reference position is dropped, and wordCompare searches for the same
            // answer word again from its first occurrence.
            wordCompare(
                goalWordList = goalWordList,
                resultWordList = resultWordList,
                index = secondIndex
            )
        }
    }

    /**
     * A word with no entry yet gets a count of 1.
     */
    private fun wordAppearCount(text: String) {
        var count = wordAppearCountMap[text] ?: 0
        wordAppearCountMap[text] = ++count
    }

    /**
     * Returns the position of occurrence number count+1 (counting from 0) of the word at index,
     * which is the one after the first unused occurrence. If the word has too few occurrences,
     * index is returned unchanged.
     */
    private fun fixIndex(goalWordList: ArrayList<String>, index: Int): Int {
        val appearCount = (wordAppearCountMap[goalWordList[index]] ?: 0) + 1
        var appearCountShadow = 0
        var i = 0
        goalWordList.forEach {
            if (it == goalWordList[index]) {
                if (appearCountShadow == appearCount)
                    return i
                appearCountShadow++
            }
            i++
        }
        return index
    }

    /**
     * Returns the position of occurrence number count (counting from 0), which is the first
     * occurrence not yet counted. With no count the map value is null, which never equals i, so
     * index is returned.
     */
    private fun getRealIndex(goalWordList: ArrayList<String>, index: Int): Int {
        val mapValue = wordAppearCountMap[goalWordList[index]]
        var i = 0
        var realIndex = 0
        goalWordList.forEach {
            if (it == goalWordList[index]) {
                if (mapValue == i) {
                    return realIndex
                }
                i++
            }
            realIndex++
        }
        return index
    }
}
