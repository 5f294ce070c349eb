/*
 * When clicked, this switches the screen from the video panel to a word-search panel that shows
 * the current sentence as selectable text, then wires that panel's back, collection, play and
 * search buttons. The handlers share state through Ref holders: the selected and last searched
 * text are created per click, while the collection flag comes from the caller so both sides see
 * its changes. Search translates the selection, or echoes it when both languages match, and marks
 * it collected. Leaving by back or dialog cancel passes the last search, flag and result text to
 * fragment.setCollection.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import kotlin.jvm.internal.Ref

import androidx.appcompat.app.AppCompatActivity

import lab.italkutalk.R
import lab.italkutalk.data.study.StudyRelateSentenceRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.getTranslation

/**
 * isCaptionCollection is a BooleanRef so this listener, its inner lambdas and the caller all read
 * and write one flag.
 */
class VideoSearchListener(
    private val clSearch: View,
    private val clVideo: View,
    private val groupResult: Group,
    private val tvHint: TextView,
    private val tvCaption: TextView,
    private val isCaptionCollection: Ref.BooleanRef,
    private val tvResult: TextView,
    private val imgBack: ImageView,
    private val imgCollection: ImageView,
    private val imgSearchPlay: ImageView,
    private val tvSelect: TextView,
    private val tvSearch: TextView,
    private val fragment: VocabularyListFragment,
    private val result: StudyRelateSentenceRes.Result
) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        clSearch.visibility = View.VISIBLE
        clVideo.visibility = View.GONE
        groupResult.visibility = View.INVISIBLE
        tvHint.visibility = View.VISIBLE
        tvHint.text = fragment.getString(R.string.please_select_word_want_query)
        fragment.inDialog = true
        var sentence = ""
        // videoPosition counts through serverList first and then youglishList; with a serverList
        // of 3 and videoPosition 4 the sentence comes from youglishList[1].
        if (fragment.serverList.size > fragment.videoPosition) {
            sentence = (fragment.serverList[fragment.videoPosition] as StudyRelateSentenceRes.ServerList).sentence
        } else {
            sentence = (fragment.youglishList[fragment.videoPosition - fragment.serverList.size] as StudyRelateSentenceRes.YouglishList).sentence
        }
        // Ref holders let the lambdas below share mutable values; each click creates new ones, so
        // lastSearch starts empty whenever the panel opens.
        val selected = Ref.ObjectRef<String>()
        selected.element = ""
        val lastSearch = Ref.ObjectRef<String>()
        lastSearch.element = ""
        tvCaption.text = sentence
        tvCaption.setTextIsSelectable(true)
        tvCaption.customSelectionActionModeCallback = SelectionActionModeCallback()
        // With no current dialog no cancel listener is set; cancelling saves the last search and
        // clears inDialog.
        DialogManager.getInstance().dialog?.setOnCancelListener {
            fragment.setCollection(
                lastSearch.element, isCaptionCollection.element, tvResult.text.toString()
            )
            fragment.inDialog = false
        }
        imgBack.setOnClickListener {
            clSearch.visibility = View.GONE
            clVideo.visibility = View.VISIBLE
            fragment.setCollection(
                lastSearch.element, isCaptionCollection.element, tvResult.text.toString()
            )
        }
        imgCollection.setOnClickListener {
            // The flag, the copy kept on the fragment and the icon are updated together so they
            // stay in step.
            isCaptionCollection.element = !isCaptionCollection.element
            fragment.isCaptionCollectionDialogSave = isCaptionCollection.element
            imgCollection.setImageDrawable(
                fragment.mActivity.getDrawable(if (isCaptionCollection.element) R.drawable.voc_collection else R.drawable.voc_collection_before)
            )
        }
        imgSearchPlay.setOnClickListener {
            // With no stored preferences the rate is 0.1f, and a stored 0 is also turned into
            // 0.1f, so speech never gets a zero rate.
            var speakRate = DataManager.getInstance().sp?.speakRate ?: 0.1f
            speakRate = if (speakRate == 0f) 0.1f else speakRate
            fragment.speakText(
                fragment.languageCode, tvSelect.text.toString(), speakRate
            )
        }
        tvSearch.setOnClickListener {
            // selectionStart is negative when nothing is selected, and end > start needs a
            // non-empty range; the substring indexes into sentence because tvCaption was given
            // that same text.
            val start = tvCaption.selectionStart
            if (start >= 0) {
                val end = tvCaption.selectionEnd
                if (end > start) {
                    selected.element = sentence.substring(start, end)
                    if (lastSearch.element != selected.element) {
                        // A non-empty previous search is saved before a new word replaces it; on
                        // the first search lastSearch is empty, so nothing is saved.
                        if (!(lastSearch.element.isEmpty() || lastSearch.element == selected.element)) {
                            fragment.setCollection(
                                lastSearch.element,
                                isCaptionCollection.element,
                                tvResult.text.toString()
                            )
                        }
                        // The new word starts uncollected; the performClick below then flips the
                        // flag to true.
                        isCaptionCollection.element = false
                        // A selection of only spaces goes back to the hint and leaves lastSearch
                        // as it was.
                        if (selected.element.isEmpty() || selected.element.isBlank()) {
                            groupResult.visibility = View.INVISIBLE
                            tvHint.visibility = View.VISIBLE
                            tvHint.text =
                                fragment.getString(R.string.please_select_word_want_query)
                            return@setOnClickListener
                        } else {
                            groupResult.visibility = View.INVISIBLE
                            tvHint.visibility = View.VISIBLE
                            tvSelect.text = selected.element
                            tvHint.text = fragment.getString(R.string.please_wait)
                            // Translate only when source and target languages differ
                            if (Method.getLanguageCode(Method.changeLanguageToServerList(fragment.translatedLanguage)) != Method.getLanguageCode(
                                    fragment.language
                                )
                            ) {
                                // lastSearch and the fragment's saved fields change only when the
                                // translation callback runs, so a second search made before that
                                // compares against the older word.
                                Thread {
                                    selected.element.getTranslation(
                                        fragment.mActivity as AppCompatActivity,
                                        Method.getLanguageCode(Method.changeLanguageToServerList(fragment.translatedLanguage)),
                                        Method.getLanguageCode(fragment.language)
                                    ) { it ->
                                        groupResult.visibility = View.VISIBLE
                                        tvHint.visibility = View.GONE
                                        tvResult.text = it.translatedText
                                        lastSearch.element = selected.element
                                        fragment.lastSearchDialogSave = lastSearch.element
                                        fragment.translationDialogSave = it.translatedText
                                        imgCollection.setImageResource(R.drawable.voc_collection)
                                        // Clicking through the collection handler instead of
                                        // setting the flag directly also updates the fragment copy
                                        // and the icon: false becomes true and the collected
                                        // drawable is shown.
                                        if (!isCaptionCollection.element) {
                                            imgCollection.performClick()
                                        }
                                    }
                                }.start()
                            } else {
                                // With matching languages the selection is its own result; this
                                // branch does not update the fragment's lastSearchDialogSave or
                                // translationDialogSave.
                                groupResult.visibility = View.VISIBLE
                                tvHint.visibility = View.GONE
                                tvResult.text = selected.element
                                tvResult.text = selected.element
                                lastSearch.element = selected.element
                                imgCollection.setImageResource(R.drawable.voc_collection)
                                if (!isCaptionCollection.element) {
                                    imgCollection.performClick()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
