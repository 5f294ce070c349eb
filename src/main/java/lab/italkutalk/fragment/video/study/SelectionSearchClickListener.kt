/*
 * Runs a dictionary lookup for the text currently selected in the caption. It reads the selection
 * bounds and stores the substring of originText in the shared contentSelect ref. If the languages
 * differ, it translates on a background thread; otherwise it shows the selection unchanged. Both
 * paths record lastSearch, save it on the fragment, send a collection check for the word and then
 * programmatically tap the collection icon. Before a new word replaces the previous search, the
 * previous word's collection state is saved through setCollection.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import kotlin.jvm.internal.Ref
import lab.italkutalk.R
import lab.italkutalk.data.study.StudyCollectionCheckReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.ZhConverterUtil
import lab.italkutalk.tool.getTranslation

internal class SelectionSearchClickListener(
    private val tvCaption: TextView,
    private val isCaptionCollection: Ref.BooleanRef,
    private val groupResult: Group,
    private val tvHint: TextView,
    private val tvSelect: TextView,
    private val tvResult: TextView,
    private val fragment: DictionaryFragment,
    private val originText: String,
    private val contentSelect: Ref.ObjectRef<String>,
    private val lastSearch: Ref.ObjectRef<String>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A negative selectionStart means the caption has no selection, so nothing is looked up.
        val startSelection = tvCaption.selectionStart
        if (startSelection < 0)
            return
        val endSelection = tvCaption.selectionEnd
        // An empty or reversed range is ignored. For example, start 4 and end 4 returns here.
        if (endSelection <= startSelection) return
        contentSelect.element = originText.substring(startSelection, endSelection)
        // If the selection repeats the last search, nothing changes, including the collection flag
        // and the result shown.
        if (lastSearch.element == contentSelect.element)
            return
        else if (lastSearch.element.isNotEmpty() && lastSearch.element != contentSelect.element) {
            // Saves the previous word's collection flag before the flag is reset for the new word.
            fragment.setCollection(lastSearch.element, isCaptionCollection.element)
        }
        isCaptionCollection.element = false
        val thisText = contentSelect.element
        // A whitespace-only selection, such as "  ", still replaces contentSelect but leaves
        // lastSearch unchanged. It shows a prompt asking the user to pick a word.
        if (thisText.isEmpty() || thisText.isBlank()) {
            groupResult.visibility = View.INVISIBLE
            tvHint.visibility = View.VISIBLE
            tvHint.text = fragment.getString(R.string.please_select_word_want_query)
            return
        }
        groupResult.visibility = View.INVISIBLE
        tvHint.visibility = View.VISIBLE
        tvSelect.text = thisText
        // While the lookup runs, the result group stays hidden and the hint shows a wait message.
        tvHint.text = fragment.getString(R.string.please_wait)
        fragment.isSearchDialog = true
        // A lookup goes through getTranslation only when the output and input language codes
        // differ.
        if (fragment.outputLanguageCode != fragment.inputLanguageCode)
            Thread {
                getTranslation(
                    contentSelect.element,
                    fragment.mActivity as AppCompatActivity,
                    fragment.outputLanguageCode,
                    fragment.inputLanguageCode
                ) {
                    with(fragment) { player.exist() }?.pause()
                    groupResult.visibility = View.VISIBLE
                    tvHint.visibility = View.GONE
                    tvResult.text = it.translatedText
                    // lastSearch is updated only after a result arrives, so a second click during
                    // the wait still passes the check above.
                    lastSearch.element = contentSelect.element
                    fragment.lastSearchDialogSave = lastSearch.element
                    fragment.img_collection.setImageResource(R.drawable.voc_collection_before)
                    // The collection language index comes from the source language reported by the
                    // translation result, not from the input code.
                    val sourceLanguage = it.sourceLanguage
                    val index =
                        Method.changeLanguageToServerList(
                            Method.getTranslationCode(sourceLanguage)
                        )
                    // Chinese entries are stored in traditional characters
                    val collectionText = when (index) {
                        1 -> ZhConverterUtil.toTraditional(contentSelect.element)
                        else -> contentSelect.element
                    }
                    DataManager.getInstance()
                        .doStudyCollectionCheck(StudyCollectionCheckReq(index, collectionText))
                    // performClick runs whatever click listener is attached to img_collection,
                    // just as a user tap would.
                    fragment.img_collection.performClick()
                }
            }.start()
        else {
            // When both languages match, there is nothing to translate, so the selected text
            // itself is shown as the result.
            groupResult.visibility = View.VISIBLE
            tvHint.visibility = View.GONE
            tvResult.text = thisText
            lastSearch.element = contentSelect.element
            fragment.lastSearchDialogSave = lastSearch.element
            fragment.img_collection.setImageResource(R.drawable.voc_collection_before)
            // Without a translation result, the index comes from the fragment's input language
            // code.
            val index = Method.getLanguageIndex(fragment.inputLanguageCode)
            val collectionText = when (index) {
                1 -> ZhConverterUtil.toTraditional(thisText)
                else -> thisText
            }
            DataManager.getInstance()
                .doStudyCollectionCheck(StudyCollectionCheckReq(index, collectionText))
            fragment.img_collection.performClick()
        }
    }
}
