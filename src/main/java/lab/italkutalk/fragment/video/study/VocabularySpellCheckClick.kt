/*
 * Grades a spelling answer when its check button is clicked. It collects the letters typed into
 * the grid's edit boxes and normalizes them for the fragment's language. It then compares them per
 * character with the goal word list. It builds the expected word with missed characters in red,
 * puts the stripped symbols back, shows the score and answer, and records the practice.
 */
package lab.italkutalk.fragment.video.study

import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import java.util.SortedMap

import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.ZhConverterUtil

internal class VocabularySpellCheckClick(
    private val symbolIndexMap: SortedMap<Int, String>, private val glGroup: GridLayout,
    private val tvRate: TextView?, private val tvCorrectResult: TextView?, private val groupCorrect: Group,
    private val tvCancel: TextView, private val tvOk: TextView,
    private val initList: VocabularyListListener,
    private val item: StudyVocabularyListRes.List, private val goalWordList: ArrayList<String>
) : View.OnClickListener {
  override fun onClick(v: View?) {
    val resultText = SpannableStringBuilder("")
    // Indices present in symbolIndexMap are fixed symbols with no input box and are skipped,
    // except English hyphens, which have a box; grid child i is assumed to hold the box for
    // vocabulary index i.
    for (i in 0 until item.vocabulary.length) {
      if (!symbolIndexMap.contains(i) || (initList.fragment.languageCode.contains("en") &&
              symbolIndexMap[i] == "-")
      ) {
        val et = glGroup.getChildAt(i) as? LinearLayout
        val editText = et?.getChildAt(0) as? EditText ?: continue
        // Each box is locked so the answer can't be changed after checking.
        editText.isEnabled = false
        var s = editText.text.toString()
        // A blank box (two spaces, empty, or a lone English hyphen) adds one space, so an unfilled
        // letter still takes a slot.
        if (s != "  ") {
          if (s.isEmpty() || (initList.fragment.languageCode.contains(
                  "en"
              ) && s == "-")
          ) {
            s = " "
          }
        } else {
          s = " "
        }
        resultText.append(s)
      }
    }
    val userWordList = ArrayList<String>()
    // Language 1 converts the answer to traditional characters; ja and ko also pass through the
    // symbol filter before splitting.
    var transformResult = if (initList.fragment.language == 1)
      ZhConverterUtil.toTraditional(resultText.toString())
    else resultText.toString()
    if (initList.fragment.languageCode == "ja" ||
        initList.fragment.languageCode == "ko"
    ) {
      transformResult = Method.symbolFilter(initList.fragment.languageCode, transformResult)
    }
    userWordList.addAll(initList.fragment.compareManager.getPerChar(transformResult.toLowerCase()))
    // charCompare runs before correctIndexList is read below, so this order must stay.
    initList.fragment.compareManager.charCompare(goalWordList, userWordList)
    val convertResult = if (initList.fragment.isChineseSimple)
      ZhConverterUtil.toSimple(item.vocabulary) else item.vocabulary
    val originWordList = Method.symbolFilter(
        initList.fragment.languageCode, convertResult
    )
    val wordList = initList.fragment.compareManager.getPerChar(originWordList)
    val span = SpannableStringBuilder("")
    var index = 0
    val correctList = initList.fragment.compareManager.correctIndexList
    // index counts characters of the expected word; any character whose index is not in the
    // correct list is colored red.
    wordList.forEach {
      if (!correctList.contains(index)) {
        val s = SpannableString(it)
        s.setSpan(
            ForegroundColorSpan(Color.parseColor("#EA0000")), 0, s.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        span.append(s)
      } else {
        span.append(it)
      }
      index++
    }
    // Score is the truncated percentage of correct characters, e.g. 3 correct of 4 goal characters
    // gives 75; an empty goal list gives NaN, which converts to 0.
    val pointRate = (correctList.size.toFloat() /
        goalWordList.size.toFloat() * 100).toInt()
    tvRate?.text = "$pointRate %"
    // Symbols go back in ascending key order, so each insert shifts later text and the keys line
    // up with positions in the full vocabulary; an English hyphen replaces text already in place
    // instead of being inserted.
    symbolIndexMap.toSortedMap().forEach {
      try {
        if (initList.fragment.languageCode.contains("en") && it.value == "-") {
          span.removeRange(it.key, it.key + 2)
          span.replace(it.key, it.key + 1, "-")
        } else {
          span.insert(it.key, it.value)
        }
      } catch (e: Exception) {
        // Out-of-range edits are logged remotely unless the message matches the fragment's
        // errorString, and are always printed.
        if (initList.fragment.errorString != e.toString()) {
          DataManager.instance.doExceptionLog(
              ExceptionLogReq(
                  "VocabularyListFragment_symbolIndexMap.toSortedMap()",
                  e.toString()
              )
          )
        }
        e.printStackTrace()
      }
    }
    val answerPreString = SpannableString(initList.fragment.getString(R.string.answer))
    answerPreString.setSpan(
        ForegroundColorSpan(Color.parseColor("#000000")), 0, answerPreString.length,
        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
    )
    // The black answer label is put in front only after all symbol keys are applied, since
    // inserting it first would shift every key.
    span.insert(0, answerPreString)
    tvCorrectResult?.text = span
    groupCorrect.visibility = View.VISIBLE
    tvCancel.visibility = View.GONE
    tvOk.visibility = View.GONE

    /** start record practice count */
    initList.fragment.recordPracticeCount(true, pointRate)
  }
}
