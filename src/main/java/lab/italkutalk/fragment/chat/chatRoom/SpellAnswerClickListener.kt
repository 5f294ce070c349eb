/*
 * Checks the learner's spelling when the answer button is tapped, then shows the correct caption
 * with the mistakes marked. onClick reads each editable cell of glGroup into one string,
 * normalises it, and passes it to fragment.compareManager to split into characters and compare
 * with goalWordList. It then reads compareManager.correctIndexList from that comparison. That list
 * colours the filtered caption and gives the percentage shown in tvRate. Punctuation from
 * symbolIndexMap is put back into the answer text. The input cells are disabled, and the cancel
 * and OK buttons are hidden, so the result view replaces the input view.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import java.util.Locale
import java.util.SortedMap
import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.ZhConverterUtil

/**
 * 解答按鈕點擊監聽器實現。
 *
 * @property imgSpeaker 圖像喇叭
 * @property tvHint 提示文字
 * @property symbolIndexMap 符號索引映射
 * @property glGroup 網格佈局組
 * @property tvRate 答案正確率文字
 * @property tvCorrectResult 答案結果文字
 * @property groupCorrect 答案結果組
 * @property tvCancel 取消按鈕
 * @property tvOk 確定按鈕
 * @property fragment 聊天室Fragment
 * @property language 語言
 * @property caption 字幕
 * @property goalWordList 目標字詞列表
 */
internal class SpellAnswerClickListener(
    private val imgSpeaker: ImageView,
    private val tvHint: TextView,
    private val symbolIndexMap: SortedMap<Int, String>,
    private val glGroup: GridLayout,
    private val tvRate: TextView?,
    private val tvCorrectResult: TextView?,
    private val groupCorrect: Group,
    private val tvCancel: TextView,
    private val tvOk: TextView,
    private val fragment: ChatRoomFragment,
    private val language: String,
    private val caption: String,
    private val goalWordList: ArrayList<String>
) : View.OnClickListener {
    /**
     * Cells are read in caption order, so the built string matches caption positions after the
     * fixed symbol cells are left out.
     */
    override fun onClick(v: View?) {
        imgSpeaker.visibility = View.VISIBLE
        tvHint.visibility = View.GONE
        var spellSpannableStringBuilder = SpannableStringBuilder("")
        for (i in caption.indices) {
            // A cell is read when its index holds no fixed symbol; for English captions a hyphen
            // index is also read, because that cell is still editable.
            if (!symbolIndexMap.containsKey(i) || (language.contains("en") && symbolIndexMap[i] == "-")) {
                val linearLayout = glGroup.getChildAt(i) as? LinearLayout
                // Each grid child is expected to be a LinearLayout whose first child is the
                // EditText; indices without one are skipped.
                val spellEditText = linearLayout?.getChildAt(0) as? EditText ?: continue
                spellEditText.isEnabled = false
                // A cell holding two spaces, an empty cell, or an English cell left as "-" each
                // counts as one blank, so the answer keeps one character per position.
                var spellText = if (spellEditText.text.toString() != "  ") {
                    if (spellEditText.text.toString().isEmpty() || (language.contains("en") && spellEditText.text.toString() == "-")) {
                        " "
                    } else {
                        spellEditText.text.toString()
                    }
                } else {
                    " "
                }
                spellSpannableStringBuilder.append(spellText)
            }
        }

        // The learning language defaults to 2 when no preferences are loaded; only the value 1
        // converts the answer to Traditional Chinese.
        val learningLanguage = DataManager.instance.sp?.learningLanguage ?: 2

        val userAnswerList = ArrayList<String>()
        val convertSpell = if (learningLanguage == 1) {
            ZhConverterUtil.toTraditional(spellSpannableStringBuilder.toString())
        } else {
            spellSpannableStringBuilder.toString()
        }
        val finalSpellStr = if (language == "ja" || language == "ko") {
            Method.symbolFilter(language, convertSpell)
        } else {
            convertSpell
        }

        // The answer is lower-cased before it is split, so a difference in case alone is never
        // counted as an error.
        userAnswerList.addAll(fragment.compareManager.getPerChar(finalSpellStr.lowercase(Locale.getDefault())))
        fragment.compareManager.charCompare(goalWordList, userAnswerList)

        // The caption is converted to Simplified Chinese when the fragment is in simplified mode,
        // so the displayed answer uses the same script as the input.
        val captionStr = if (fragment.isChineseSimple) {
            ZhConverterUtil.toSimple(caption)
        } else {
            caption
        }

        val filterGoalWordList = Method.symbolFilter(language, captionStr)
        val filterGoalWordListStr = fragment.compareManager.getPerChar(filterGoalWordList)

        var answerSpannableStringBuilder = SpannableStringBuilder("")
        val correctIndexList = fragment.compareManager.correctIndexList
        for (i in filterGoalWordListStr.indices) {
            // Characters whose index is not in correctIndexList are coloured red; the rest keep
            // the default colour.
            if (!correctIndexList.contains(i)) {
                val sb = SpannableString(filterGoalWordListStr[i])
                sb.setSpan(
                    ForegroundColorSpan(Color.parseColor("#EA0000")),
                    0,
                    sb.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                answerSpannableStringBuilder.append(sb)
            } else {
                answerSpannableStringBuilder.append(filterGoalWordListStr[i])
            }
        }

        val space = ArrayList<String>()
        goalWordList.forEach {
            if (it == " ") {
                space.add(it)
            }
        }
        // Spaces are removed from both counts. For example, 10 goal entries with 2 spaces and 6
        // correct indices give (6-2)/(10-2)*100 = 50.
        val correctRate =
            (((correctIndexList.size - space.size).toFloat() / (goalWordList.size - space.size)) * 100).toInt()
        tvRate?.text = "$correctRate %"

        // Symbols are restored in ascending key order, so each insert lands at its caption
        // position after the earlier ones have shifted the text.
        for (map in symbolIndexMap.toSortedMap()) {
            try {
                // For an English hyphen, the character at the key is replaced with "-" instead of
                // a new character being inserted.
                if (language.contains("en") && map.value == "-") {
                    answerSpannableStringBuilder.removeRange(map.key, map.key + 2)
                    answerSpannableStringBuilder.replace(map.key, map.key + 1, "-")
                } else {
                    answerSpannableStringBuilder.insert(map.key, map.value)
                }
            } catch (e: Exception) {
                DataManager.instance.doExceptionLog(
                    ExceptionLogReq(
                        "PracticeTextFragment_symbolIndexMap.toSortedMap()",
                        e.toString()
                    )
                )
                e.printStackTrace()
            }
        }
        var spannableStringBuilder = SpannableString(fragment.getString(R.string.answer))
        spannableStringBuilder.setSpan(
            ForegroundColorSpan(Color.parseColor("#000000")),
            0,
            spannableStringBuilder.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // The black label is put in front after the symbols are restored, so the symbol keys still
        // match positions without the label's offset.
        answerSpannableStringBuilder.insert(0, spannableStringBuilder)
        tvCorrectResult?.text = answerSpannableStringBuilder
        groupCorrect.visibility = View.VISIBLE
        tvCancel.visibility = View.GONE
        tvOk.visibility = View.GONE
    }
}
