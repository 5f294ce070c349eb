/*
 * Handles the per-item actions of the vocabulary list adapter by reading entries from the
 * fragment's list and acting on the fragment. It speaks at a slow rate, opens the edit and record
 * dialogs, toggles collection, opens the video and builds a spelling practice dialog. Several
 * actions first set speechPosition or captionPosition, or a fresh StringCompareManager, on the
 * fragment, so later code works on the chosen item with reset state. The spelling dialog fills a
 * GridLayout with one input cell per character, or one wide field for ja and ko. It passes the
 * same sortMap, content and charArray to the watcher, key, speak and check helpers.
 */
package lab.italkutalk.fragment.video.study

import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import lab.italkutalk.R
import lab.italkutalk.adapter.VocabularyListAdapter
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.data.video.Info
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.helper.getPixel
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.manager.StringCompareManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.PERMISSION_RECORD_AUDIO

/**
 * 學習內容的點擊監聽
 */
internal class VocabularyListListener(internal val fragment: VocabularyListFragment) : VocabularyListAdapter.VocabularyListener {
    override fun onExpand(position: Int, isExpand: Boolean, lastPosition: Int) = Unit

    override fun onSpeak(position: Int) {
        // speechPosition is stored on the fragment before the dialog opens, for fragment code that
        // reads the current item.
        fragment.speechPosition = position
        fragment.showEditDialog(position)
    }

    override fun onSpeakSlow(position: Int) {
        val content = fragment.list[position] as StudyVocabularyListRes.List

        val vocabularyLanguage = Method.getLanguageCode(content.language)

        // A missing preference gives 0.1, and a stored 0 is also replaced by 0.1, so the rate
        // passed on is never zero; for example 0 becomes 0.1 while 0.5 stays 0.5.
        var speakRate: Float = DataManager.getInstance().sp?.speakRate ?: 0.1f

        speakRate = if (speakRate == 0f) 0.1f else speakRate

        fragment.speakText(language = vocabularyLanguage, text = content.vocabulary, rate = speakRate)
    }

    override fun onRecord(position: Int) {
        fragment.speechPosition = position

        // A new comparer for each recording starts with fresh state and uses the fragment's
        // current languageCode.
        fragment.compareManager = StringCompareManager(fragment.languageCode)

        // Any speech in progress is stopped before the record dialog can open.
        fragment.ttsManagerOrNull()?.apply {
            if (isSpeaking) stopSpeaking()
        }

        // The dialog opens only when requestPermission returns true; otherwise this call does
        // nothing more.
        if (Method.requestPermission(fragment.mActivity, PERMISSION_RECORD_AUDIO)) {
            val content = fragment.list[position] as StudyVocabularyListRes.List
            fragment.showRecordDialog(content)
        }
    }

    override fun onSpell(position: Int) {
        fragment.speechPosition = position

        // 統計錯誤次數並重置
        fragment.compareManager = StringCompareManager(fragment.languageCode)

        val content = fragment.list[position] as StudyVocabularyListRes.List

        // The vocabulary is stripped of symbols for the language and lower-cased; charArray holds
        // the per-character pieces the comparer splits it into and is shared with every spelling
        // helper below.
        val spellingWord = Method.symbolFilter(fragment.languageCode, content.vocabulary).toLowerCase()
        val charArray = arrayListOf<String>().apply {
            // The !! relies on compareManager having been assigned a few lines above.
            addAll(fragment.compareManager!!.getPerChar(spellingWord))
        }

        // 重置統計正確與否的數組清零
        fragment.compareManager!!.resetCorrectIndexList()

        // 練習拼字的不同題目 準備資料
        val dialogView = DialogManager.getInstance().showCustom(fragment.mActivity, R.layout.dialog_practice_spell, true)

        // When showCustom returns null, no dialog content is built.
        dialogView?.apply {

            val imgSpeaker: ImageView = dialogView.findViewById(R.id.img_speaker)
            val imgSample: ImageView = dialogView.findViewById(R.id.img_sample)
            val tvTitle: TextView = dialogView.findViewById(R.id.tv_title)
            val tvTopic: TextView = dialogView.findViewById(R.id.tv_topic)
            val tvCorrectResult: TextView = dialogView.findViewById(R.id.tv_correct_result)
            val btnRestart: TextView = dialogView.findViewById(R.id.btn_restart)
            val btnCheck: TextView = dialogView.findViewById(R.id.btn_check)
            val btnReveal: TextView = dialogView.findViewById(R.id.btn_reveal)
            val groupCorrect: Group = dialogView.findViewById(R.id.group_correct)
            val gridLayout: GridLayout = dialogView.findViewById(R.id.gl_group)
            val scrollView: ScrollView = dialogView.findViewById(R.id.scrollView)
            // tv_count is stored on the fragment so the spelling helpers can reach it.
            fragment.tv_count = dialogView.findViewById(R.id.tv_count)

            tvTitle.text = fragment.getString(R.string.practice_spell)

            // The topic shows the translation, and the user spells the original vocabulary.
            tvTopic.text = content.translated

            imgSample.visibility = View.GONE

            // getSymbolIndex maps character positions of the unfiltered vocabulary to text; sorted
            // by position, its keys mark the cells below that are prefilled and locked.
            val spellingIndexMap = Method.getSymbolIndex(fragment.languageCode, content.vocabulary)
            val sortMap = spellingIndexMap.toSortedMap()

            val screenWidth = fragment.resources.displayMetrics.widthPixels
            val gridLayoutWidth = screenWidth * 0.85
            val perFourthOfScreenWidth = fragment.mActivity.getPixel(35)

            // Columns are the grid width divided by the pixel size getPixel gives for 35, rounded
            // down; for example 918 / 105 = 8.74 gives 8 columns.
            val columnCount = (gridLayoutWidth / perFourthOfScreenWidth).toInt()
            gridLayout.columnCount = columnCount

            // Posting defers the runnable until after this method returns, when all cells added
            // below are already in the grid.
            gridLayout.post(
                    VocabularySpellLayoutRunnable(columnCount, scrollView, gridLayout, this@VocabularyListListener, content, charArray)
            )
            // Other languages get one cell per character of the unfiltered vocabulary; ja and ko
            // get a single free text field instead.
            if (fragment.languageCode != "ja" && fragment.languageCode != "ko") {
                // count numbers the letter cells within a word and restarts after a locked symbol
                // or a blank.
                var count = 0

                for (i in 0 until content.vocabulary.length) {

                    // This one params object is given to the container, the EditText and the
                    // label, so the later width and gravity changes apply to all three.
                    val linearLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    linearLayoutParams.weight = 1f
                    linearLayoutParams.gravity = Gravity.CENTER

                    val container = LinearLayout(fragment.mActivity)
                    container.orientation = LinearLayout.VERTICAL
                    container.layoutParams = linearLayoutParams

                    val editText = EditText(fragment.mActivity)
                    editText.id = i
                    editText.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    linearLayoutParams.width = fragment.mActivity.getPixel(30)
                    editText.layoutParams = linearLayoutParams
                    editText.inputType = InputType.TYPE_CLASS_TEXT

                    val textView = TextView(fragment.mActivity)
                    textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    textView.layoutParams = linearLayoutParams
                    count++
                    textView.text = count.toString()


                    container.addView(editText)
                    container.addView(textView)

                    // Positions found in sortMap show their text fixed, cannot be edited and have
                    // no number label.
                    if (sortMap.containsKey(i)) {
                        editText.setText(sortMap[i])
                        editText.isEnabled = false
                        editText.background = fragment.resources.getDrawable(android.R.color.transparent, null)
                        textView.visibility = View.GONE

                        linearLayoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        editText.layoutParams = linearLayoutParams


                        // An apostrophe or hyphen keeps the numbering going, because count--
                        // undoes this cell's increment, while any other symbol restarts it; if the
                        // apostrophe in "it's" is in sortMap, i and t get 1 and 2, and s gets 3.
                        if (content.vocabulary[i].toString() == "’" ||
                                content.vocabulary[i].toString() == "-" ||
                                content.vocabulary[i].toString() == "'") {
                            count--
                        } else {
                            count = 0
                        }
                    }

                    // A blank character becomes a disabled two-space cell and restarts numbering,
                    // while every other cell accepts a single character.
                    if (content.vocabulary[i].toString().isBlank()) {
                        editText.setText("  ")
                        editText.isEnabled = false
                        editText.background = fragment.resources.getDrawable(android.R.color.transparent, null)
                        textView.visibility = View.GONE
                        editText.filters = arrayOf(InputFilter.LengthFilter(2))

                        count = 0
                    } else {
                        editText.filters = arrayOf(InputFilter.LengthFilter(1))
                    }

                    gridLayout.addView(container)

                    // Each cell gets its own watcher and key listener, which share the grid,
                    // sortMap, content and charArray.
                    editText.addTextChangedListener(
                            VocabularySpellTextWatcher(editText, sortMap, gridLayout, scrollView, this@VocabularyListListener, content, charArray)
                    )

                    editText.setOnKeyListener(
                            VocabularySpellKeyListener(editText, sortMap, gridLayout, this@VocabularyListListener, content, charArray)
                    )
                }
            } else {

                // The single ja/ko field is 70% of the screen wide and has id 0.
                val linearLayoutParams = LinearLayout.LayoutParams((screenWidth * 0.7).toInt(), LinearLayout.LayoutParams.MATCH_PARENT)
                linearLayoutParams.weight = 1f
                linearLayoutParams.gravity = Gravity.CENTER

                val container = LinearLayout(fragment.mActivity)
                container.orientation = LinearLayout.VERTICAL
                container.layoutParams = linearLayoutParams

                val editText = EditText(fragment.mActivity)
                editText.id = 0
                editText.textAlignment = View.TEXT_ALIGNMENT_CENTER
                editText.layoutParams = linearLayoutParams
                editText.inputType = InputType.TYPE_CLASS_TEXT

                container.addView(editText)

                gridLayout.addView(container)
            }

            // Focuses the first container whose first child, the EditText, is enabled, which skips
            // prefilled symbols; indices past the grid's children give null and are skipped.
            for (i in 0 until content.vocabulary.length) {
                val linearLayout = gridLayout.getChildAt(i) as? LinearLayout

                if (linearLayout?.getChildAt(0)?.isEnabled == true) {
                    linearLayout.requestFocus()
                    break
                }
            }

            imgSpeaker.setOnClickListener(VocabularySpellSpeakClick(this@VocabularyListListener, content, charArray))

            btnRestart.setOnClickListener(VocabularySpellDismissClick)

            // The check handler gets the result views and buttons so it can show the outcome and
            // change which controls are visible.
            btnCheck.setOnClickListener(VocabularySpellCheckClick(sortMap,
                    gridLayout, btnReveal, tvCorrectResult, groupCorrect, btnRestart, btnCheck, this@VocabularyListListener, content, charArray))

        }
    }

    override fun onCollection(position: Int) {
        val vocabularyID = (fragment.list[position] as StudyVocabularyListRes.List).vocabularyID
        val videoID = (fragment.list[position] as StudyVocabularyListRes.List).videoID
        val vocabulary = (fragment.list[position] as StudyVocabularyListRes.List).vocabulary
        val language = (fragment.list[position] as StudyVocabularyListRes.List).language

        val info = Info(vocabularyID, videoID, vocabulary, language)

        // 如果收藏就取消，如果沒收藏就加入
        val req = VideoCaptionCollectionReq(arrayOf(info), if (fragment.isContainValue(fragment.deleteList, info)) 1 else 2)

        DialogManager.getInstance().showLoading(fragment.mActivity)
        DataManager.getInstance().doVideoCaptionCollection(req)
    }

    override fun onVideo(position: Int) {

        // fragmentNow falls back to this fragment when getCurrentFragment returns null.
        fragment.fragmentNow = Method.getCurrentFragment(fragment.mActivity) ?: fragment

        // Speech is stopped before leaving for the video screen.
        if (fragment.ttsManagerOrNull()?.isSpeaking == true) {
            fragment.ttsManagerOrNull()?.stopSpeaking()
        }

        // captionPosition is stored before the activity is started for the chosen item.
        fragment.captionPosition = position

        fragment.startToYouTubeActivity(position)
    }

}
