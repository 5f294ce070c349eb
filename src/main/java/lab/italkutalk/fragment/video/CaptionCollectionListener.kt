/*
 * Handles the row actions of a caption-collection vocabulary list: saving or unsaving a word,
 * speaking it at normal or slow speed, opening the edit, record and video screens, and running a
 * spelling quiz. Each callback reads and writes state held by the fragment, such as
 * collectionList, vocabularyList, cancelList, speechPosition and compareManager, then calls
 * fragment methods or the data and dialog managers. The quiz builds a grid of input cells inside a
 * dialog and attaches a text watcher and a key listener to each cell. On OK it joins the typed
 * characters, compares them with the vocabulary one character at a time, colors the wrong ones
 * red, shows a percentage score and records the attempt.
 */
package lab.italkutalk.fragment.video

import android.content.res.Resources
import android.graphics.Color
import android.text.InputFilter
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import java.util.Locale

import lab.italkutalk.R
import lab.italkutalk.adapter.VideoCaptionCollectionListAdapter
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.video.Info
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.data.video.VideoDetailRes
import lab.italkutalk.helper.getPixel
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.PERMISSION_RECORD_AUDIO
import lab.italkutalk.tool.ZhConverterUtil

/**
 * Receives callbacks from the list adapter and forwards them to the fragment, which it keeps as an
 * internal property so the helper listener classes can reach it.
 */
class CaptionCollectionListener(internal val fragment: YouTubeCaptionCollectionListFragment) : VideoCaptionCollectionListAdapter.CollectionListener  {
    /**
     * Sends status 1 to add or 2 to remove, then updates local state at once without waiting for
     * the response. The cast throws if the row at position is not a CollectionList.
     */
    override fun onCollection(position: Int, isAdd: Boolean, text: String) {
        val data = fragment.collectionList[position] as VideoDetailRes.CollectionList
        val status = if (isAdd) 1 else 2
        val info = Info(data.vocabularyID, fragment.videoID, text, Method.getLanguageIndex(fragment.mainCaptionLanguage))
        val req = VideoCaptionCollectionReq(arrayOf(info), status)
        DialogManager.getInstance().showLoading(fragment.mActivity)
        DataManager.getInstance().doVideoCaptionCollection(req)

        if (!isAdd) {
            // The entry is matched by its exact vocabulary text. If nothing matches, ?. skips the
            // flag, but cancelList is still updated.
            val mData = fragment.vocabularyList.find { it.list.vocabulary == text }
            mData?.isCollection = false
            fragment.cancelList.add(position)
        } else {
            val mData = fragment.vocabularyList.find { it.list.vocabulary == text }
            mData?.isCollection = true
            fragment.cancelList.remove(position)
        }
        // Redraws every row, because both the flags and cancelList may have changed.
        fragment.collectionAdapter.notifyDataSetChanged()
    }

    override fun onSpeak(position: Int, text: String) {
        fragment.speakText(fragment.mainCaptionLanguage, text)
    }

    override fun onSpeakSlow(position: Int, text: String) {
        // The rate falls back to 0.1 when the stored preferences are null, and a stored rate of 0
        // is also replaced by 0.1.
        var sepRate = DataManager.getInstance().sp?.speakRate ?: 0.1f
        if (sepRate == 0f) sepRate = 0.1f

        fragment.speakText(fragment.mainCaptionLanguage, text, sepRate)
    }

    /**
     * speechPosition is saved on the fragment first. The vocabulary, with symbols filtered out and
     * lowercased, is split into perCharList, the reference that every later comparison uses.
     */
    override fun onSpell(position: Int) {
        fragment.speechPosition = position
        val data: VideoDetailRes.CollectionList = fragment.collectionList[position] as VideoDetailRes.CollectionList
        val symbol = Method.symbolFilter(fragment.mainCaptionLanguage, data.vocabulary)
        val words :String = symbol.lowercase(Locale.getDefault())
        val perCharList : ArrayList<String> = ArrayList()
        perCharList.addAll(fragment.compareManager.getPerChar(words))
        // Clears the correct-index list left by an earlier quiz, so the score counts only this
        // attempt.
        fragment.compareManager.resetCorrectIndexList()
        val spellDialog = DialogManager.getInstance().showCustom(fragment.mActivity, R.layout.dialog_practice_spell, true)
        spellDialog?.apply {
            val ivCollect = this.findViewById<ImageView>(R.id.ivCollect_dSpeech)
            val ivSpeaker = this.findViewById<ImageView>(R.id.img_speaker)
            val tvSpell = this.findViewById<TextView>(R.id.tv_spell)
            val tvTopic = this.findViewById<TextView>(R.id.tv_topic)
            val tvCorrect = this.findViewById<TextView>(R.id.tv_correct_result)
            val btnCancel = this.findViewById<TextView>(R.id.tv_cancel)
            val btnOK = this.findViewById<TextView>(R.id.tv_ok)
            val tvRate = this.findViewById<TextView>(R.id.tv_correct_rate)
            val groupCorrect = this.findViewById<Group>(R.id.group_correct)
            val glGroup = this.findViewById<GridLayout>(R.id.gl_group)
            val scrollView = this.findViewById<ScrollView>(R.id.scrollView)
            fragment.tv_count = this.findViewById(R.id.tv_count)
            tvSpell.text = fragment.getString(R.string.practice_spell)
            tvTopic.text = data.translated
            ivCollect.visibility = View.GONE

            // Maps character index to the symbol found there, in ascending index order. Those
            // cells are prefilled and locked, and the symbols are put back into the answer later.
            val breakWord = Method.getSymbolIndex(fragment.mainCaptionLanguage, data.vocabulary).toSortedMap()

            // Get the Resources object of the fragment
            val resources: Resources = fragment.resources
            // Get the screen width in pixels
            val screenWidth = resources.displayMetrics.widthPixels.toDouble()
            // For example, a 1080 px screen with getPixel(35) returning 105 gives 918 / 105 =
            // 8.74, which becomes 8 columns.
            val columns = ((0.85 * screenWidth / fragment.mActivity.getPixel(35))).toInt()

            glGroup.columnCount = columns
            // Runs after layout, so glGroup.width is measured. Each cell becomes width / columns
            // wide, for example 900 / 8 = 112 px. Japanese and Korean skip this because they use a
            // single wide cell.
            glGroup.post(Runnable {
                if (fragment.mainCaptionLanguage == "ja" || fragment.mainCaptionLanguage == "ko") return@Runnable
                val width = glGroup.width // Get the width of the GridLayout after it has been laid out

                for (i in 0 until glGroup.childCount) { // Iterate over all child views in the GridLayout
                    val childView = glGroup.getChildAt(i) // Get the child view at the i-th index
                    val layoutParams =
                        childView.layoutParams as ViewGroup.LayoutParams // Get the layout parameters for the child view
                    layoutParams.width = width / columns // Set the width of the child view to a fraction of the GridLayout width based on the number of columns
                    childView.layoutParams = layoutParams // Apply the updated layout parameters to the child view
                }
            })

            // Japanese and Korean get one unfiltered EditText with id 0 at 70% of the screen
            // width. No watcher or key listener is attached to it.
            if(fragment.mainCaptionLanguage == "ja" || fragment.mainCaptionLanguage == "ko"){ // 日韓文
                val rootLayoutParams = LinearLayout.LayoutParams((screenWidth * 0.7).toInt(),
                    LinearLayout.LayoutParams.MATCH_PARENT)
                rootLayoutParams.weight = 1f
                rootLayoutParams.gravity = Gravity.CENTER
                val rootLayout = LinearLayout(fragment.mActivity)
                rootLayout.orientation = LinearLayout.VERTICAL
                rootLayout.layoutParams = rootLayoutParams

                val edt = EditText(fragment.mActivity)
                edt.id = 0
                edt.textAlignment = View.TEXT_ALIGNMENT_CENTER
                edt.layoutParams = rootLayoutParams
                edt.inputType = EditorInfo.TYPE_CLASS_TEXT
                rootLayout.addView(edt)
                glGroup.addView(rootLayout)
            }else{
                // One cell per vocabulary character, each an EditText above a TextView holding a
                // position number.
                var length = data.vocabulary.length
                var tvIndex = 0
                for (i in 0 until length) {
                    val rootLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    rootLayoutParams.weight = 1f
                    rootLayoutParams.gravity = Gravity.CENTER

                    val rootLayout = LinearLayout(fragment.mActivity)
                    rootLayout.orientation = LinearLayout.VERTICAL
                    rootLayout.layoutParams = rootLayoutParams

                    val edt = EditText(fragment.mActivity)
                    edt.id = i
                    edt.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    // rootLayoutParams is one object shared by the layout, the EditText and the
                    // TextView, so the width and gravity set on it apply to all three.
                    rootLayoutParams.width = fragment.mActivity.getPixel(30)
                    edt.layoutParams = rootLayoutParams
                    edt.inputType = EditorInfo.TYPE_CLASS_TEXT

                    val tv = TextView(fragment.mActivity)
                    tv.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    tv.layoutParams = rootLayoutParams
                    tvIndex += 1
                    tv.text = tvIndex.toString()

                    rootLayout.addView(edt)
                    rootLayout.addView(tv)

                    // Symbol cells are prefilled, locked and left unnumbered. An apostrophe or
                    // hyphen undoes the increment, so numbering runs on through the word: in
                    // "don't" the cells are d1 o2 n3, then a hidden cell, then t4. Any other
                    // symbol restarts the count at 0.
                    if (breakWord.containsKey(i)) {
                        edt.setText(breakWord[i])
                        edt.isEnabled = false
                        edt.background = fragment.resources.getDrawable(android.R.color.transparent, null)
                        tv.visibility = View.GONE
                        rootLayoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        edt.layoutParams = rootLayoutParams
                        if(data.vocabulary[i].toString() == "’" || data.vocabulary[i].toString() == "-" ||  data.vocabulary[i].toString() == "'") tvIndex -= 1
                        else tvIndex = 0
                    }

                    var charLength = 1
                    // Whitespace becomes a locked cell holding two spaces, and numbering restarts.
                    // In "ice cream" the numbers run 1 2 3, then a gap, then 1 2 3 4 5.
                    if(data.vocabulary[i].toString().isBlank()) {
                        charLength = 2
                        edt.setText("  ")
                        edt.isEnabled = false
                        edt.background = fragment.resources.getDrawable(android.R.color.transparent, null)
                        tv.visibility = View.GONE
                        tvIndex = 0
                    }

                    // One character per normal cell, and two for space cells so their "  " fits.
                    edt.filters = arrayOf(InputFilter.LengthFilter(charLength))

                    glGroup.addView(rootLayout)
                    // Both listeners share the grid, the symbol map, the vocabulary data and the
                    // reference characters.
                    edt.addTextChangedListener(CollectionSpellTextWatcher(edt, breakWord, glGroup, scrollView, this@CaptionCollectionListener, data, perCharList))  // 監聽輸入
                    edt.setOnKeyListener(CollectionSpellKeyListener(edt, breakWord, glGroup, this@CaptionCollectionListener, data , perCharList)) // 刪除鍵事件
                }
            }

            // Focus the first cell that still accepts input
            val length = data.vocabulary.length
            // Grid child i matches vocabulary index i, and child 0 of each cell is its EditText.
            // For Japanese and Korean only child 0 exists, so later indices yield null and are
            // skipped.
            for(i in 0 until length){
                val view = (glGroup.getChildAt(i) as? LinearLayout)?.getChildAt(0)
                if(view == null || !view.isEnabled) continue
                (glGroup.getChildAt(i) as? LinearLayout)?.requestFocus()
                break
            }

            ivSpeaker.setOnClickListener(CollectionSpellSpeakerClickListener(this@CaptionCollectionListener, data, perCharList))
            btnCancel.setOnClickListener { DialogManager.getInstance().cancelDialog() }
            // Builds the typed answer in vocabulary order and locks each cell so it can't be
            // edited after submitting.
            btnOK.setOnClickListener {
                val inputResult = SpannableStringBuilder("")
                val length = data.vocabulary.length
                for (i in 0 until length) {
                    // Symbol cells are skipped, except English hyphens, which are kept as a
                    // placeholder position.
                    if (breakWord.containsKey(i) && !(fragment.mainCaptionLanguage.contains("en") && (breakWord[i] == "-") )) continue
                    val view = (glGroup.getChildAt(i) as? LinearLayout)?.getChildAt(0) as? EditText ?: continue
                    view.isEnabled = false
                    var tempText = view.text.toString()
                    // A space cell's "  ", an empty cell, and an English "-" each add one space,
                    // so a blank cell still takes up one character.
                    if(tempText == "  ") tempText = " "
                    else if(tempText.isEmpty() || (fragment.mainCaptionLanguage.contains("en") && tempText.equals("-")) ) tempText = " "
                    inputResult.append(tempText)
                }

                val result : ArrayList<String> = ArrayList()
                // Chinese input is converted to Traditional before splitting. The Japanese and
                // Korean single cell is also symbol-filtered, since the user can type symbols into
                // it.
                val tempwords = if (fragment.mainCaptionLanguage.contains("zh")) ZhConverterUtil.toTraditional(inputResult.toString()) else inputResult.toString()
                result.addAll(fragment.compareManager.getPerChar(if (fragment.mainCaptionLanguage == "ja" || fragment.mainCaptionLanguage == "ko") Method.symbolFilter( fragment.mainCaptionLanguage, tempwords).lowercase(Locale.getDefault()) else tempwords.lowercase(Locale.getDefault())))
                // Fills compareManager's correct-index list, which holds the positions of
                // perCharList that matched.
                fragment.compareManager.charCompare(perCharList, result)
                // The shown answer uses Simplified Chinese when isChineseSimple is set, and has
                // symbols filtered out so its indices line up with the compared characters.
                val tempLang = if(fragment.isChineseSimple) ZhConverterUtil.toSimple(data.vocabulary) else data.vocabulary
                val correctResult = fragment.compareManager.getPerChar(Method.symbolFilter( fragment.mainCaptionLanguage, tempLang))

                val tmpResult = SpannableStringBuilder("")

                var i = 0
                val mlist = fragment.compareManager.getCorrectIndexList()
                // Each answer character whose index is not in the correct list gets a red span,
                // and the others are appended plain.
                correctResult.forEach { it ->
                    if (!mlist.contains(i)) {
                        val spannable = SpannableString(it)
                        spannable.setSpan(ForegroundColorSpan(Color.parseColor("#EA0000")), 0, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        tmpResult.append(spannable)
                    } else {
                        tmpResult.append(it)
                    }
                    i += 1
                }

                // Score is matched count over reference count, truncated: 7 of 9 gives 77.7, shown
                // as 77. An empty reference gives NaN, which toInt turns into 0.
                val correctRate: Int = ((mlist.size.toFloat() / perCharList.size) * 100).toInt()
                tvRate?.text = "$correctRate %"

                // Symbols are inserted in ascending index order, so each earlier insertion shifts
                // the text and the next index lands where it was in the original word. For an
                // English hyphen, the character at that index is overwritten with "-" instead.
                for (entry in breakWord.toSortedMap().entries) {
                    try {
                        // Put the symbols back at their original positions
                        if(fragment.mainCaptionLanguage.contains("en") && entry.value == "-"){
                            tmpResult.removeRange(entry.key , entry.key + 2)
                            tmpResult.replace(entry.key, entry.key + 1 , "-")
                        }
                        else tmpResult.insert(entry.key, entry.value)

                    } catch (e: Exception) {
                        // An index outside the builder's range throws here. The error is logged
                        // unless it equals fragment.errorString and is always printed, and the
                        // loop goes on with the next symbol.
                        if(fragment.errorString != e.toString()){
                            DataManager.getInstance().doExceptionLog(ExceptionLogReq("YoutubeCaptionCollectionListFragment_symbolIndexMap.toSortedMap()", e.toString()))
                        }
                        e.printStackTrace()
                    }
                }

                val answertext = fragment.getString(R.string.answer)
                val spannable = SpannableString(answertext)
                spannable.setSpan( ForegroundColorSpan(Color.parseColor("#000000")), 0, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE )

                // Puts a black "answer" label before the colored answer.
                tmpResult.insert(0, spannable)
                tvCorrect?.text = tmpResult
                // Hiding both buttons allows only one submission per dialog.
                groupCorrect.visibility = View.VISIBLE
                btnCancel.visibility = View.GONE
                btnOK.visibility = View.GONE

                // Stores the attempt with its score and the vocabulary text.
                fragment.recordPracticeCount(true, correctRate, data.vocabulary)
            }
        }
    }

    override fun onEdit(position: Int) {
        fragment.showEditDialog(position)
    }

    /**
     * speechPosition is saved before the permission check. Any speech in progress is stopped, and
     * the record dialog opens only when requestPermission returns true.
     */
    override fun onRecord(position: Int) {
        fragment.speechPosition = position

        if (fragment.hasTtsManager && fragment.ttsManager.isSpeaking) fragment.ttsManager.stopSpeaking()
        if (Method.requestPermission(fragment.mActivity, PERMISSION_RECORD_AUDIO)) fragment.showRecordDialog(position)
    }

    override fun onVideo(position: Int) {
        // The position is stored before navigating so the fragment can find the chosen vocabulary
        // entry.
        fragment.vocabularyListPosition = position
        fragment.startToYouTubeActivity(position)
    }

    /**
     * Expanding or collapsing a row needs no action here.
     */
    override fun onExpand(position: Int, isExpand: Boolean, lastPosition: Int) {

    }
}
