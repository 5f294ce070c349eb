/*
 * Grades one spelling attempt. It locks the letter cells, joins their text into the user's answer,
 * and has the fragment's compareManager match it per character against goalWordList. The target
 * word is then rebuilt with unmatched characters in red and the hidden symbols put back. It is
 * shown with the percentage score and recorded through recordCorrectDay. charCompare must fill
 * correctIndexList before that list is read here.
 */
package lab.italkutalk.fragment.video.study

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import java.util.ArrayList
import java.util.SortedMap

import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.ZhConverterUtil

/**
 * 按下後即時更新單字狀態、顯示答案並回報資料
 */
internal class SpellCheckClickListener(
    private val symbolIndexMap: SortedMap<Int, String>,
    private val gl_group: GridLayout,
    private val tv_rate: TextView?,
    private val tv_correct_result: TextView?,
    private val group_correct: Group,
    private val tv_cancel: TextView,
    private val tv_ok: TextView,
    private val handler: PracticeTextSpellHandler,
    private val item: StudyVocabularyListRes.List,
    private val position: Int,
    private val goalWordList: ArrayList<String>
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val sb = SpannableStringBuilder("")
        // Grid child i stands for character i of the word. Only letter cells and, in English,
        // hidden hyphen cells are read, so other symbol cells add nothing.
        for (i in 0 until item.vocabulary.length) {
            if (!symbolIndexMap.containsKey(i) ||
                (handler.fragment.languageCode.contains("en") && symbolIndexMap[i] == "-")) {
                val edittext = (gl_group.getChildAt(i) as? LinearLayout)?.getChildAt(0) as? EditText ?: continue
                edittext.isEnabled = false
                var text = edittext.text.toString()
                // 1.EditText為預設的空 2.EditText為空 3.為被隱藏的橫線符號 4.空字串為插入的符號
                if (text == "  "
                    || text.isEmpty()
                    || (handler.fragment.languageCode.contains("en") && text == "-")) {
                    // Each blank becomes one space, so the answer keeps one character per cell and
                    // later letters stay at their positions.
                    text = " "
                }
                sb.append(text)
            }
        }
        val finLetter = ArrayList<String>()
        var myAnswer =
            if (handler.fragment.language == 1) {
                ZhConverterUtil.toTraditional(sb.toString())
            } else {
                sb.toString()
            }
        // (日、韓) 移除標點符號
        if (handler.fragment.languageCode == "ja" || handler.fragment.languageCode == "ko") {
            myAnswer = Method.symbolFilter(handler.fragment.languageCode, myAnswer)
        }
        // The user's answer is lower-cased before splitting; the target answer built below is not.
        finLetter.addAll(handler.fragment.compareManager.getPerChar(myAnswer.toLowerCase()))
        // 比對
        handler.fragment.compareManager.charCompare(goalWordList, finLetter)

        // 答案正規化
        var answer = if (handler.fragment.isChineseSimple)
                ZhConverterUtil.toSimple(item.vocabulary) else item.vocabulary
        // 移除標點符號
        answer = Method.symbolFilter(handler.fragment.languageCode, answer)
        val finAnswer = handler.fragment.compareManager.getPerChar(answer)
        val answerResult = SpannableStringBuilder("")
        var index = 0
        val correctList = handler.fragment.compareManager.correctIndexList
        // index counts pieces of finAnswer, so red marks line up with correctIndexList positions.
        // With pieces a, b, c and correct indexes 0 and 2, only b turns red.
        for (c in finAnswer) {
            if (!correctList.contains(index)) {
                // 正確率未100%時，將顯示之答案轉成紅色字體
                val redColor = SpannableString(c)
                redColor.setSpan(ForegroundColorSpan(Color.parseColor("#EA0000")),
                    0, redColor.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                answerResult.append(redColor)
            } else {
                answerResult.append(c)
            }
            index++
        }

        // 正確率
        val rate = (correctList.size / goalWordList.size.toFloat() * 100).toInt()
        tv_rate?.text = "$rate %"
        // 將被替換的符號填回
        for (entry in symbolIndexMap.toSortedMap()) {
            try {
                if (handler.fragment.languageCode.contains("en") && entry.value == "-") {
                    // 回傳值未使用，範圍超出時會拋出例外
                    answerResult.removeRange(entry.key, entry.key + 2)
                    answerResult.replace(entry.key, entry.key + 1, "-")
                } else {
                    answerResult.insert(entry.key, entry.value)
                }
            } catch (e: Exception) {
                // A failure whose text equals the fragment's errorString is not logged again.
                // Either way, the loop moves on to the next symbol.
                if (handler.fragment.errorString != e.toString()) {
                    DataManager.getInstance().doExceptionLog(
                        ExceptionLogReq(
                            "PracticeTextFragment_symbolIndexMap.toSortedMap()",
                            e.toString()
                        )
                    )
                }
                e.printStackTrace()
            }
        }
        // 將答案結果顯示
        val correctText = SpannableString(handler.fragment.getString(R.string.answer))
        correctText.setSpan(ForegroundColorSpan(Color.parseColor("#000000")),
            0, correctText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        // The black label is inserted only after the symbols are placed, so it does not offset
        // their positions.
        answerResult.insert(0, correctText)
        tv_correct_result?.text = answerResult
        // 顯示答案
        group_correct.visibility = View.VISIBLE
        // 隱藏取消和完成
        tv_cancel.visibility = View.GONE
        tv_ok.visibility = View.GONE

        // 狀態紀錄
        handler.fragment.recordCorrectDay(0, rate == 100)
    }
}
