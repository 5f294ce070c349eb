/*
 * Drives the two practice modes that a list row can start. Spell practice builds a dialog that
 * shows the translation as the prompt, with a GridLayout of input boxes for the word. It hands the
 * same word data, symbol map and per-character list to separate listener classes that check input,
 * play audio, toggle the favourite and score the answer. Speak practice stops any speech in
 * progress and opens the recording dialog once audio permission is granted. Both modes first store
 * the row position and a fresh StringCompareManager on the fragment.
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
import lab.italkutalk.adapter.PracticeTextAdapter
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.helper.getPixel
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.manager.StringCompareManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.PERMISSION_RECORD_AUDIO

class PracticeTextSpellHandler(val owner: PracticeTextFragment): PracticeTextAdapter.PracticeSpellAdapterListener {
    /**
     * Exposes owner under a second name for the listener classes that receive this handler.
     */
    val fragment: PracticeTextFragment get() = owner

    override fun onSpellPractice(position: Int) {
        owner.speechPosition = position
        // init compareManager
        owner.compareManager = StringCompareManager(owner.languageCode)
        // The row must be a StudyVocabularyListRes.List; any other item type makes this cast
        // throw.
        val voc = owner.list[position] as StudyVocabularyListRes.List
        // Symbols are filtered out and the word is lowercased before it is split into characters
        // for comparison.
        val vocabulary = Method.symbolFilter(owner.languageCode, voc.vocabulary).toLowerCase()
        val vocList = ArrayList(owner.compareManager.getPerChar(vocabulary))
        // Resets the compare manager's correct-index list before a new attempt.
        owner.compareManager.resetCorrectIndexList()
        // init dialog
        val dialog1 = DialogManager.getInstance().showCustom(owner.mActivity, R.layout.dialog_practice_spell, true)
        if(dialog1 != null){
            val ivSpeaker: ImageView = dialog1.findViewById(R.id.img_speaker)
            val ivFavorite: ImageView = dialog1.findViewById(R.id.img_favorite)
            val tvTitle: TextView = dialog1.findViewById(R.id.tv_title)
            val tvTopic: TextView = dialog1.findViewById(R.id.tv_topic)
            val tvCorrect: TextView = dialog1.findViewById(R.id.tv_correct_result)
            val btnCancel: TextView = dialog1.findViewById(R.id.btn_cancel)
            val btnConfirm: TextView = dialog1.findViewById(R.id.btn_confirm)
            val tvRate: TextView = dialog1.findViewById(R.id.tv_rate)
            val layoutCorrect: Group = dialog1.findViewById(R.id.group_correct)
            val glGroup: GridLayout = dialog1.findViewById(R.id.gl_group)
            val scrollView: ScrollView = dialog1.findViewById(R.id.scrollView)
            // The count label is stored on the fragment rather than kept locally, so code holding
            // the fragment can reach it.
            owner.tv_count = dialog1.findViewById(R.id.tv_count)
            tvTitle.text = owner.getString(R.string.practice_spell)
            tvTopic.text = voc.translated
            ivFavorite.setImageResource(if(!owner.isContainValue(owner.deleteList, owner.getInfo(position))){ R.drawable.voc_collection }else { R.drawable.voc_collection_before })
            // Maps each character index to the symbol found there, sorted by index; these
            // positions are shown pre-filled and locked.
            val vocIndexList = Method.getSymbolIndex(owner.languageCode, voc.vocabulary).toSortedMap()
            // init gridView
            val outMetrics = owner.resources.displayMetrics
            val parentWidth  = outMetrics.widthPixels.toDouble( )
            // Fits cells 35 units wide into 85% of the screen width. For a 1080-pixel screen and a
            // getPixel result of 105, 918 / 105 gives 8 columns.
            val column = (parentWidth * 0.85 / getPixel(owner.mActivity, 35)).toInt()
            glGroup.columnCount = column
            // Posted so it runs after layout, when the grid and scroll view have measured sizes.
            glGroup.post(ScrollHeightRunnable(column, scrollView, glGroup, this, voc, position, vocList))
            // Japanese and Korean get a single free-text box spanning 70% of the width instead of
            // one box per character. That box has no length filter and no text listeners.
            if(owner.languageCode == "ja" || owner.languageCode == "ko"){
                val layoutParams = LinearLayout.LayoutParams((parentWidth * 0.7).toInt(), LinearLayout.LayoutParams.MATCH_PARENT)
                layoutParams.weight = 1F
                layoutParams.gravity = Gravity.CENTER
                val linearLayout = LinearLayout(owner.mActivity)
                linearLayout.orientation = LinearLayout.VERTICAL
                linearLayout.layoutParams = layoutParams
                val mEditText = EditText(owner.mActivity)
                mEditText.id = 0
                mEditText.textAlignment = View.TEXT_ALIGNMENT_CENTER
                mEditText.layoutParams = layoutParams
                mEditText.inputType = InputType.TYPE_CLASS_TEXT
                linearLayout.addView(mEditText)
                glGroup.addView(linearLayout)
            }else{
                // Running number shown under each box; it restarts at 1 after a space or most
                // symbols.
                var couIndex = 0
                for (index in 0 until voc.vocabulary.length){
                    val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    layoutParams.weight = 1F
                    layoutParams.gravity = Gravity.CENTER
                    val linearLayout = LinearLayout(owner.mActivity)
                    linearLayout.orientation = LinearLayout.VERTICAL
                    linearLayout.layoutParams = layoutParams
                    // editText
                    val mEditText = EditText(owner.mActivity)
                    // Each box's id is its character index in the vocabulary.
                    mEditText.id = index
                    mEditText.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    layoutParams.width = getPixel(owner.mActivity, 30)
                    mEditText.layoutParams = layoutParams
                    mEditText.inputType = InputType.TYPE_CLASS_TEXT
                    // index number
                    val textIndexNumber = TextView(owner.mActivity)
                    textIndexNumber.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    textIndexNumber.layoutParams = layoutParams
                    couIndex++
                    textIndexNumber.text = couIndex.toString()
                    linearLayout.addView(mEditText)
                    linearLayout.addView(textIndexNumber)
                    // 符號位置：直接顯示，並且不能填寫
                    if(vocIndexList.containsKey(index)){
                        mEditText.setText(vocIndexList[index])
                        mEditText.isEnabled = false
                        mEditText.background = owner.resources.getDrawable(android.R.color.transparent, null)
                        textIndexNumber.visibility = View.GONE
                        layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        mEditText.layoutParams = layoutParams

                        // Apostrophes and hyphens do not break numbering. In "it's" the apostrophe
                        // takes 3 and then drops back to 2, so s is numbered 3. Any other symbol
                        // resets the count, so the next letter shows 1.
                        if(voc.vocabulary[index].toString() == "’" || voc.vocabulary[index].toString() == "-" || voc.vocabulary[index].toString() == "'"){
                            couIndex--
                        }else{
                            couIndex = 0
                        }
                    }
                    var maxLength = 1
                    // 假設這是空白字元，跳過，並且不能填寫
                    if(voc.vocabulary[index].toString().isBlank()){
                        // A width of 2 fits the two-space placeholder; resetting the count makes
                        // the next word start at 1.
                        maxLength = 2
                        mEditText.setText("  ")
                        mEditText.isEnabled = false
                        mEditText.background = owner.resources.getDrawable(android.R.color.transparent, null)
                        textIndexNumber.visibility = View.GONE
                        couIndex = 0
                    }
                    // Letter boxes accept one character each.
                    mEditText.filters = arrayOf(InputFilter.LengthFilter(maxLength))
                    glGroup.addView(linearLayout)
                    // Both listeners receive the grid, the symbol map and the word data along with
                    // their own box.
                    mEditText.addTextChangedListener(SpellTextWatcher(mEditText, vocIndexList, glGroup, scrollView, this, voc, position, vocList))
                    mEditText.setOnKeyListener(DeleteKeyListener(mEditText, vocIndexList, glGroup, this, voc, position, vocList))
                }
            }
            // Focuses the first enabled box, skipping locked symbols and spaces. getChildAt
            // returns null past the last child, so the single ja/ko box ends the search without
            // error.
            for(index in 0 until voc.vocabulary.length){
                val linearLayoutTemp = (glGroup.getChildAt(index) as? LinearLayout)
                if(linearLayoutTemp?.getChildAt(0)?.isEnabled == true){
                    linearLayoutTemp.requestFocus()
                    break
                }
            }
            // listener
            ivFavorite.setOnClickListener(CollectionClickListener(ivFavorite, this, voc, position, vocList))
            ivSpeaker.setOnClickListener(SpeakClickListener(this, voc, position, vocList))
            btnCancel.setOnClickListener(CancelClickListener)
            // Confirm receives every view it needs to show the result, plus the cancel and confirm
            // buttons themselves.
            btnConfirm.setOnClickListener(SpellCheckClickListener(
                vocIndexList,
                glGroup,
                tvRate,
                tvCorrect,
                layoutCorrect,
                btnCancel,
                btnConfirm,
                this,
                voc,
                position,
                vocList
            ))
        }
    }

    override fun onSpeakPractice(position: Int) {
        owner.speechPosition = position
        // init compareManager
        owner.compareManager = StringCompareManager(owner.languageCode)
        // Ongoing text-to-speech is stopped first so it is not still playing when recording
        // starts. ttsManagerOrNull may return null, in which case nothing is stopped.
        if(owner.ttsManagerOrNull()?.isSpeaking == true){
            owner.ttsManagerOrNull()?.stopSpeaking()
        }
        // 單字麥克風
        if(Method.requestPermission(owner.mActivity, PERMISSION_RECORD_AUDIO)){
            owner.showRecordDialog()
        }
    }
}
