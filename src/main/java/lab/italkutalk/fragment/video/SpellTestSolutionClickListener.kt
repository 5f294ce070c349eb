/*
 * Scores the learner's spelling of the current caption when the solution button is clicked. It
 * reads the typed answer, from one box for ja and ko and from one box per caption character
 * otherwise, and stops with a toast if nothing was entered. For a real answer it locks the button
 * and has compareManager compare the expected and typed character lists. It builds the answer text
 * with wrong characters in red, puts the symbols back, and turns the correct count into a whole
 * percent. It then raises the practice counters, sends a quiz record and hands the results to the
 * fragment's result dialog.
 */
package lab.italkutalk.fragment.video

import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import java.util.Locale
import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.video.StudyQuizRecordReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.ZhConverterUtil

class SpellTestSolutionClickListener(
    private val clEditText: ConstraintLayout,
    private val fragment: VideoTestFragment
) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // btnSolutionClick is a gate: it is set false once a non-blank answer is scored, and while
        // it is false a click only shows the please-wait toast.
        if (fragment.btnSolutionClick) {
            var input = ""
            var isBlank = false

            // Cleared first so correct indexes from an earlier submit do not leak into this score
            // or the red marking.
            fragment.compareManager.resetCorrectIndexList()

            // Keyed by position in the caption content, with the symbol string as value; below, it
            // decides which boxes are skipped and where symbols go back into the shown answer.
            val symbolIndexMap = Method.getSymbolIndex(
                fragment.languageCode,
                fragment.captionList[fragment.position].content
            ).toSortedMap()

            //拿到填入的答案
            if (fragment.languageCode == "ja" || fragment.languageCode == "ko") {
                // For ja and ko the whole answer is typed into the single EditText of the first
                // row, so it is read once instead of box by box.
                val llWord = clEditText.getChildAt(0) as LinearLayout
                val et = llWord.getChildAt(0) as EditText
                if (et.text.isEmpty()) {
                    Toast.makeText(fragment.mActivity, fragment.getString(R.string.enter_content), Toast.LENGTH_SHORT).show()
                    isBlank = true
                } else {
                    input = Method.symbolFilter("ja", et.text.toString())
                }
            } else {
                // Child j of clEditText is taken as the row for caption position j, so the
                // children must cover the full content length or getChildAt returns null and the
                // cast throws.
                for (j in 0 until fragment.captionList[fragment.position].content.length) {
                    if (symbolIndexMap.containsKey(j)) {
                        // A hyphen in an English caption still has its own box that is read, while
                        // any other symbol position adds nothing to the input.
                        if (fragment.languageCode.contains("en") && symbolIndexMap[j] == "-") {
                            val llChar = clEditText.getChildAt(j) as LinearLayout
                            val et = llChar.getChildAt(0) as EditText
                            var text = ""
                            // An empty box, a two-space box and, for English, a lone hyphen all
                            // become one space, so every read position adds at least one
                            // character; boxes "c", "", "t" give "c t".
                            text = if (et.text.toString() != "  ") {
                                if (et.text.isNotEmpty() && (!fragment.languageCode.contains("en") || et.text.toString() != "-")) {
                                    et.text.toString()
                                } else {
                                    " "
                                }
                            } else {
                                " "
                            }
                            input += text
                        }
                    } else {
                        val llChar = clEditText.getChildAt(j) as LinearLayout
                        val et = llChar.getChildAt(0) as EditText
                        var text = ""
                        text = if (et.text.toString() != "  ") {
                            if (et.text.isNotEmpty() && (!fragment.languageCode.contains("en") || et.text.toString() != "-")) {
                                et.text.toString()
                            } else {
                                " "
                            }
                        } else {
                            " "
                        }
                        input += text
                    }
                }
                // The space placeholders are ignored here, so an answer made only of empty boxes
                // counts as blank.
                if (input.replace(" ", "").isEmpty()) {
                    Toast.makeText(
                        fragment.mActivity,
                        fragment.getString(R.string.enter_content),
                        Toast.LENGTH_SHORT
                    ).show()
                    isBlank = true
                }
            }

            if (!isBlank) {
                // Locked before scoring, so taps during the result flow only get the please-wait
                // toast.
                fragment.btnSolutionClick = false
                val originalContent = Method.symbolFilter(
                    fragment.languageCode,
                    fragment.captionList[fragment.position].content
                )
                // Expected side: symbols filtered for the language, lowercased, then split by
                // getPerChar in the same way as the input, so the two lists line up index by
                // index.
                var originalContentList = ArrayList<String>()
                originalContentList.addAll(
                    fragment.compareManager.getPerChar(originalContent.lowercase(Locale.getDefault()))
                )
                var inputContentList = ArrayList<String>()
                // For languageNum 1 only the input goes through toTraditional before lowercasing;
                // the caption side is compared without conversion.
                if (fragment.languageNum == 1) {
                    inputContentList.addAll(
                        fragment.compareManager.getPerChar(
                            ZhConverterUtil.toTraditional(input).lowercase(Locale.getDefault())
                        )
                    )
                } else {
                    inputContentList.addAll(fragment.compareManager.getPerChar(input.lowercase(Locale.getDefault())))
                }
                // charCompare fills the correct index list that both the red marking and the
                // percentage below read.
                fragment.compareManager.charCompare(originalContentList, inputContentList)

                //字
                var fitText = if (fragment.isChineseSimple) {
                    ZhConverterUtil.toSimple(fragment.captionList[fragment.position].content)
                } else {
                    fragment.captionList[fragment.position].content
                }
                var resultList = fragment.compareManager.getPerChar(Method.symbolFilter(fragment.languageCode, fitText))
                var ansSB = SpannableStringBuilder("")
                var index = 0
                // Each element whose index is missing from the correct list is wrapped in a red
                // ForegroundColorSpan over its whole length; correct ones are appended plain.
                for (r in resultList) {
                    if (fragment.compareManager.getCorrectIndexList().contains(index)) {
                        ansSB.append(r)
                    } else {
                        val ts = SpannableString(r)
                        val colorRed = ForegroundColorSpan(
                            Color.parseColor("#EA0000")
                        )
                        ts.setSpan(colorRed, 0, ts.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        ansSB.append(ts)
                    }
                    index++
                }

                //計算百分比
                var species1 = 0
                // Spaces in the expected list are removed from both counts. With [a, ,b, ,c] and
                // correct {0,1,2,3}, correctCount is 4-2=2 and total is 5-2=3, giving 66.67, which
                // toInt truncates to 66.
                originalContentList.forEach {
                    if (it == " ") {
                        species1++
                    }
                }
                val correctCount = fragment.compareManager.getCorrectIndexList().size - species1
                val total = originalContentList.size - species1
                val correctRate = correctCount.toFloat() / total.toFloat() * 100
                // Truncation means only a full match reaches 100, and that value alone decides the
                // accomplish counter and the pass flag sent in the record.
                var myCorrectRate = correctRate.toInt()
                // Symbols go back into the shown answer in ascending position order, so each
                // insert shifts later text the way the symbol shifted it in the caption; an
                // English hyphen is written with replace at its position instead of inserted.
                for (idx in symbolIndexMap.toSortedMap()) {
                    try {
                        if (fragment.languageCode.contains("en") && idx.value == "-") {
                            ansSB.removeRange(idx.key, idx.key + 2)
                            ansSB.replace(idx.key, idx.key + 1, "-")
                        } else {
                            ansSB.insert(idx.key, idx.value)
                        }
                    } catch (e: Exception) {
                        if (fragment.errorString != e.toString()) {
                            DataManager.getInstance().doExceptionLog(
                                ExceptionLogReq(
                                    "VideoTestFragment_symbolIndexMap.toSortedMap()",
                                    e.toString()
                                )
                            )
                        }
                        e.printStackTrace()
                    }
                }
                // Every caption whose content equals the current one is counted, so repeated
                // sentences in the list keep matching practice and accomplish counts.
                for ((i, a) in fragment.captionList.withIndex()) {
                    if (a.content == fragment.captionList[fragment.position].content) {
                        fragment.captionList[i].spellPractice++
                        if (myCorrectRate == 100) {
                            fragment.captionList[i].spellAccomplish++
                        }
                    }
                }

                // The two records differ only in the last flag, which is true just when the rate
                // is exactly 100.
                if (myCorrectRate == 100) {
                    DataManager.getInstance()
                        .doStudyQuizRecord(
                            StudyQuizRecordReq(
                                0,
                                fragment.videoID,
                                fragment.captionList[fragment.position].content,
                                true
                            )
                        )
                } else {
                    DataManager.getInstance()
                        .doStudyQuizRecord(
                            StudyQuizRecordReq(
                                0,
                                fragment.videoID,
                                fragment.captionList[fragment.position].content,
                                false
                            )
                        )
                }
                // The adapter is refreshed after the counters change, and the dialog fields are
                // assigned before showAiRecordResultDialog runs; tvSentenceDialog holds the raw
                // input with its space placeholders, and hint holds the red-marked answer with
                // symbols restored.
                fragment.adapter.notifyDataSetChanged()
                fragment.setInfo()
                fragment.tvSentenceDialog = input
                fragment.tvPercentDialog = "$myCorrectRate%"
                fragment.hint = ansSB
                fragment.showAiRecordResultDialog(0, myCorrectRate)
            }
        } else {
            Toast.makeText(
                fragment.mActivity,
                fragment.getString(R.string.please_wait),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
