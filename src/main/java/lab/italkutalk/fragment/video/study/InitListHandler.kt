/*
 * Handles the three per-row actions of the practice list: speaking a vocabulary entry aloud,
 * opening a spelling dictation dialog, and starting speaking practice. Each action reads the entry
 * at the given position from fragment.list and leaves state on the fragment, such as
 * speechPosition, a fresh compareManager and tv_count, for the helper listeners and the fragment
 * to read later. The spelling path builds input cells in a GridLayout, pre-fills symbol positions,
 * then wires watcher, key, collection, speaker, close and confirm listeners that share one symbol
 * map, grid and character list. Both practice paths first stop any speech in progress.
 */
package lab.italkutalk.fragment.video.study

import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import lab.italkutalk.R
import lab.italkutalk.adapter.PracticeVoiceAdapter
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.helper.getPixel
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.manager.StringCompareManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.PERMISSION_RECORD_AUDIO

internal class InitListHandler(internal val fragment: PracticeVoiceFragment)
    : PracticeVoiceAdapter.PracticeSpeechAdapterListener {

    override fun onSpeak(position: Int) {
        // The rate comes from stored preferences; a missing preference and a stored 0 both fall
        // back to 0.1, so speakText never receives a zero rate.
        var speakRate = DataManager.getInstance().sp?.speakRate ?: 0.1f
        if (speakRate == 0f) {
            speakRate = 0.1f
        }
        fragment.speakText(
            fragment.languageCode,
            (fragment.list[position] as StudyVocabularyListRes.List).vocabulary,
            speakRate
        )
    }

    /**
     * The order matters here: compareManager is replaced and its correct-index list reset before
     * any dialog listener is created, so every listener starts from a clean state for this
     * position.
     */
    override fun onSpellPractice(position: Int) {
        val ttsManager = fragment.ttsManagerOrNull()
        if (ttsManager != null && ttsManager.isSpeaking) {
            ttsManager.stopSpeaking()
        }
        fragment.speechPosition = position
        fragment.compareManager = StringCompareManager(fragment.languageCode)
        val v = fragment.list[position] as StudyVocabularyListRes.List
        // Symbols are filtered out and the text lowercased before getPerChar splits it, and the
        // resulting textChar list is handed to every listener below.
        val s = Method.symbolFilter(fragment.languageCode, v.vocabulary).toLowerCase()
        val textChar = ArrayList<String>()
        textChar.addAll(fragment.compareManager.getPerChar(s))
        fragment.compareManager.resetCorrectIndexList()

        val view =
            DialogManager.getInstance().showCustom(
                fragment.mActivity,
                R.layout.dialog_practice_spell,
                true
            )
        // If showCustom returns null, no views are bound and no listeners are wired.
        view?.let {
            val img_speaker = it.findViewById<ImageView>(R.id.img_speaker)
            val img_collection = it.findViewById<ImageView>(R.id.img_collection)
            val tv_title = it.findViewById<TextView>(R.id.tv_title)
            val tv_topic = it.findViewById<TextView>(R.id.tv_topic)
            val tv_correct = it.findViewById<TextView>(R.id.tv_correct)
            val btn_close = it.findViewById<TextView>(R.id.btn_close)
            val tv_correct_result = it.findViewById<TextView>(R.id.tv_correct_result)
            val btn_confirm = it.findViewById<TextView>(R.id.btn_confirm)
            val group_correct = it.findViewById<Group>(R.id.group_correct)
            val gl_group = it.findViewById<GridLayout>(R.id.gl_group)
            val scrollView = it.findViewById<ScrollView>(R.id.scrollView)
            // Stored on the fragment, not in a local, so code outside this method can reach the
            // dialog's count view.
            fragment.tv_count = it.findViewById<TextView>(R.id.tv_count)
            tv_title.text = fragment.getString(R.string.practice_dictation)
            tv_topic.visibility = View.INVISIBLE
            // Shows voc_collection when the entry's info is not in deleteList, and
            // voc_collection_before when it is.
            img_collection.setImageResource(
                if (!fragment.isContainValue(
                        fragment.deleteList,
                        fragment.getInfo(position)
                    )
                ) R.drawable.voc_collection else R.drawable.voc_collection_before
            )

            //sort symbol by index
            val map = Method.getSymbolIndex(fragment.languageCode, v.vocabulary)
                .toSortedMap()
            val dm = fragment.resources.displayMetrics
            val width = dm.widthPixels.toDouble()
            // This is the number of cells that fit in 85% of the screen width; for example, a 1080
            // px screen with getPixel(35) returning 105 gives 918 / 105 = 8.74, truncated to 8
            // columns.
            val spanCount = (width * 0.85 / fragment.mActivity.getPixel(35)).toInt()
            gl_group.columnCount = spanCount

            // post queues the runnable on the UI thread, so it runs only after this method returns
            // and every cell below has been added to the grid.
            gl_group.post(
                    PracticeSpellLayoutRunnable(
                        spanCount,
                    scrollView,
                    gl_group,
                    this,
                    position,
                    v,
                    textChar
                )
            )

            // Languages other than ja and ko get one cell per character of the vocabulary; ja and
            // ko get the single wide field built in the else branch.
            if (fragment.languageCode != "ja" && fragment.languageCode != "ko") {
                // numbering restarts after spaces and symbols; apostrophes and dashes are skipped
                var charIndex = 0
                for (i in 0 until v.vocabulary.length) {
                    var lp = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    lp.weight = 1f
                    lp.gravity = Gravity.CENTER
                    val ll = LinearLayout(fragment.mActivity)
                    ll.orientation = LinearLayout.VERTICAL
                    ll.layoutParams = lp
                    val edt = EditText(fragment.mActivity).apply {
                        id = i
                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        // lp is the same object used by ll and tv_index, so this width, and the
                        // gravity change further down, applies to all three views.
                        lp.width = fragment.mActivity.getPixel(30)
                        layoutParams = lp
                        inputType = InputType.TYPE_CLASS_TEXT
                    }
                    val tv_index = TextView(fragment.mActivity).apply {

                        textAlignment = View.TEXT_ALIGNMENT_CENTER
                        layoutParams = lp
                        charIndex++
                        text = charIndex.toString()
                    }
                    ll.addView(edt)
                    ll.addView(tv_index)
                    // Indices present in the symbol map are shown pre-filled, disabled and
                    // transparent, with their number hidden.
                    if (map.containsKey(i)) {
                        edt.setText(map[i])
                        edt.isEnabled = false
                        edt.background = fragment.resources.getDrawable(android.R.color.transparent, null)
                        tv_index.visibility = View.GONE
                        lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        edt.layoutParams = lp

                        // Trace for "it's", assuming the apostrophe is in the map: i gets 1, t
                        // gets 2, the apostrophe increments to 3 and is then stepped back to 2, so
                        // s gets 3. Any other symbol resets the count, so the next letter is
                        // numbered 1 again.
                        if (v.vocabulary[i].toString() == "’"
                            || v.vocabulary[i].toString() == "-"
                            || v.vocabulary[i].toString() == "'"
                        ) {
                            charIndex--
                        } else {
                            charIndex = 0
                        }
                    }
                    // A blank character becomes a disabled two-space cell and restarts the
                    // numbering; maxLength is 2 so those two spaces fit, while every letter cell
                    // accepts one character.
                    val maxLength = if (v.vocabulary[i].toString().isBlank()) {
                        edt.setText("  ")
                        edt.isEnabled = false
                        edt.background = fragment.resources.getDrawable(android.R.color.transparent, null)
                        tv_index.visibility = View.GONE
                        charIndex = 0
                        2
                    } else {
                        1
                    }
                    edt.filters = arrayOf(InputFilter.LengthFilter(maxLength))

                    gl_group.addView(ll)
                    // Each cell gets its own watcher and key listener, but all of them share the
                    // same map, grid and textChar.
                    edt.addTextChangedListener(
                        PracticeSpellTextWatcher(
                            edt,
                            map,
                            gl_group,
                            scrollView,
                            this,
                            position,
                            v,
                            textChar
                        )
                    )
                    edt.setOnKeyListener(
                        PracticeSpellKeyListener(
                            edt,
                            map,
                            gl_group,
                            this,
                            position,
                            v,
                            textChar
                        )
                    )
                }
            } else {
                // For ja and ko, a single field 70% of the screen width, with id 0, takes the
                // whole answer.
                val lp = LinearLayout.LayoutParams(
                    (width * 0.7).toInt(),
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                lp.weight = 1f
                lp.gravity = Gravity.CENTER
                val ll = LinearLayout(fragment.mActivity)
                ll.orientation = LinearLayout.VERTICAL
                ll.layoutParams = lp
                val edt = EditText(fragment.mActivity).apply {
                    id = 0
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    layoutParams = lp
                    inputType = InputType.TYPE_CLASS_TEXT
                }
                ll.addView(edt)
                gl_group.addView(ll)

            }

            // Focus goes to the first enabled cell. For ja and ko only child 0 exists, and
            // getChildAt returns null for higher indices. If every cell is a disabled symbol or
            // space, nothing receives focus.
            for (i in 0 until v.vocabulary.length) {
                val ll = gl_group.getChildAt(i) as? LinearLayout
                val e = ll?.getChildAt(0)
                if (e != null && e.isEnabled) {
                    ll?.requestFocus()
                    break
                }
            }

            img_collection.setOnClickListener(
                PracticeSpellCollectClick(
                    img_collection,
                    this,
                    position,
                    v,
                    textChar
                )
            )

            img_speaker.setOnClickListener(
                PracticeSpellSpeakClick(
                    this,
                    position,
                    v,
                    textChar
                )
            )

            btn_close.setOnClickListener(
                PracticeVoiceCancelClick
            )

             // The confirm listener receives the symbol map, the grid, the result views and both
             // buttons, along with the shared position and character state.
             btn_confirm.setOnClickListener(
                AnswerClickListener(
                    map,
                    gl_group,
                    tv_correct,
                    tv_correct_result,
                    group_correct,
                    btn_close,
                    btn_confirm,
                    this,
                    position,
                    v,
                    textChar
                )
            )
        }
    }

    /**
     * Records the position and a fresh compareManager, stops any speech, and opens the record
     * dialog only when requestPermission returns true; otherwise nothing further happens here.
     */
    override fun onSpeakPractice(position: Int) {
        fragment.speechPosition = position
        fragment.compareManager = StringCompareManager(fragment.languageCode)

        val ttsManager = fragment.ttsManagerOrNull()
        if (ttsManager != null && ttsManager.isSpeaking) {
            ttsManager.stopSpeaking()
        }

        if (Method.requestPermission(fragment.mActivity, PERMISSION_RECORD_AUDIO)) {
            fragment.showRecordDialog()
        }
    }
}
