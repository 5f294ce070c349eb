/*
 * Grades one spelling answer when it is submitted. Typed letters are read from the grid's input
 * boxes, normalised, and compared per character with goalWordList through the fragment's
 * compareManager. The vocabulary is then rebuilt with wrong letters coloured, the fixed symbols
 * put back and a label prefixed. Finally the rate and result are shown, the cancel and ok buttons
 * are hidden, and the outcome is recorded on the fragment.
 */
package lab.italkutalk.fragment.video.study

import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import java.util.ArrayList
import java.util.Locale

import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.ZhConverterUtil

/**
 * symbolIndexMap keys are positions in item.vocabulary that get no typed letter, except English
 * hyphens; its values are the symbols put back into the result at those positions.
 */
internal class AnswerClickListener(private val symbolIndexMap: java.util.SortedMap<Int, String>,
                                  private val glGroup:GridLayout,
                                  private val tvRate:TextView?,
                                  private val tvCorrectResult:TextView?,
                                  private val groupCorrect:Group,
                                  private val tvCancel:TextView,
                                  private val tvOk:TextView,
                                  private val handler: InitListHandler,
                                  private val position:Int,
                                  private val item:StudyVocabularyListRes.List,
                                  private val goalWordList:java.util.ArrayList<String>) : View.OnClickListener {

    override fun onClick(v: View?) {
        val spSb = SpannableStringBuilder("")
        // Grid child i is expected to be a LinearLayout whose first child is the EditText for
        // character i. Each box read here is disabled, so the answer cannot change after grading.
        for (i in 0 until item.vocabulary.length) {
            if (!symbolIndexMap.containsKey(i) || (handler.fragment.languageCode.contains("en") && symbolIndexMap[i] == "-")) {
                val viewGroup =
                    (glGroup.getChildAt(i) as? LinearLayout)?.getChildAt(
                        0
                    ) as? EditText
                viewGroup?.isEnabled = false

                val typed = viewGroup?.text.toString()

                // A double space counts as one space, and an empty box or an English "-" counts as
                // a space, so each box adds one slot; for example boxes "c", "", "t" give "c t".
                val typedChar = if (typed == "  ") {
                    " "
                } else {
                    if (typed.isEmpty() || (handler.fragment.languageCode.contains("en") && typed == "-")) {
                        " "
                    } else {
                        typed
                    }
                }
                spSb.append(typedChar)
            }
        }

        val userVocList = ArrayList<String>()
        val letter = if (handler.fragment.language == 1)
            ZhConverterUtil.toTraditional(
                spSb.toString()
            )
        else
            spSb.toString()

        val sourceTxt = if (handler.fragment.languageCode == "ja" || handler.fragment.languageCode == "ko") {
            Method.symbolFilter(handler.fragment.languageCode, letter)
        } else {
            letter
        }

        // charCompare fills compareManager.correctIndexList, so it must run before that list is
        // read below.
        userVocList.addAll(handler.fragment.compareManager.getPerChar(sourceTxt.lowercase(Locale.getDefault())))
        handler.fragment.compareManager.charCompare(goalWordList, userVocList)
        val vocText = if (handler.fragment.isChineseSimple) ZhConverterUtil.toSimple(item.vocabulary) else item.vocabulary

        val filterVocTxt = Method.symbolFilter(handler.fragment.languageCode, vocText)

        val vocLetterList = handler.fragment.compareManager.getPerChar(filterVocTxt)

        val sb = SpannableStringBuilder("")
        val correctIndexList = handler.fragment.compareManager.correctIndexList
        for ((index, letter) in vocLetterList.withIndex()) {
            if (!correctIndexList.contains(index)) {
                val ss = SpannableString(letter)
                ss.setSpan(ForegroundColorSpan(Color.parseColor("#EA0000")), 0, ss.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                sb.append(ss)
            } else {
                sb.append(letter)
            }
        }

        // The float division gives, for example, 3 correct of 4 goal letters as 75; with an empty
        // goal list 0 / 0f is NaN, which toInt turns into 0 rather than throwing.
        val correctRate = (correctIndexList.size / goalWordList.size.toFloat() * 100).toInt()
        tvRate?.text = "$correctRate %"
        // Symbols go in by ascending index, so each lands at its original position after the
        // earlier ones are in; for example "'" at 2 turns "its" into "it's".
        for ((sort, symbol) in symbolIndexMap.toSortedMap())
            try {
                // For an English hyphen the character already at that index is overwritten with
                // "-" rather than a symbol being inserted.
                if (handler.fragment.languageCode.contains("en") && symbol == "-") {
                   //做些他的修正
                    sb.removeRange(sort, sort + 2)
                    sb.replace(sort, sort + 1, "-")
                    continue
                }
                sb.insert(sort, symbol)
            } catch (e: Exception) {
                if (handler.fragment.errorString != e.toString()) {
                    DataManager.getInstance().doExceptionLog(
                        ExceptionLogReq(
                            "PracticeVoiceFragment_symbolIndexMap.toSortedMap()",
                            e.toString()
                        )
                    )
                }
                e.printStackTrace()
            }

        val spanString = SpannableString(handler.fragment.getString(R.string.answer))
        spanString.setSpan(
            ForegroundColorSpan(Color.parseColor("#000000")),
            0, spanString.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // The label is inserted only after every symbol, so it does not shift the symbol indices.
        sb.insert(0, spanString)
        tvCorrectResult?.text = sb
        groupCorrect.visibility = View.VISIBLE
        tvCancel.visibility = View.GONE
        tvOk.visibility = View.GONE
        // Passes whether every goal letter matched.
        handler.fragment.recordCorrectDay(2, correctRate == 100)
    }
}
