/*
 * Handles a tap on the search button by turning the highlighted range of the caption into the
 * selected word and showing a translation for it. The selected word, last searched word and
 * translation live in Ref holders created by ShowVideoDialogClickListener, and isCaptionCollection
 * lives on that listener, so its collection button and cancel handler see what is written here.
 * Before a new word replaces the last one, the last word's collection state is saved through
 * setCollection. A word with a cached translation in vocabularyList is shown at once. Otherwise a
 * TranslateRunnable thread is started, unless the target language code equals mainCaptionLanguage,
 * in which case the word itself is the result.
 */
package lab.italkutalk.fragment.video

import android.view.View
import kotlin.jvm.internal.Ref
import lab.italkutalk.R
import lab.italkutalk.tool.Method

internal class SearchClickListener(
    val outer: ShowVideoDialogClickListener,
    val contentSelect: Ref.ObjectRef<String>,
    val originText: String,
    val lastSearch: Ref.ObjectRef<String>,
    val translate: Ref.ObjectRef<String>
): View.OnClickListener {
    override fun onClick(view: View?) {
        // selectionStart is -1 when the TextView has no selection, so a tap without a selection
        // does nothing.
        val start: Int = outer.tv_caption.selectionStart
        if (start >= 0) {
            val end: Int = outer.tv_caption.selectionEnd
            // Only a non-empty range with end after start goes on, so substring below never gets
            // an empty or reversed range.
            if (end <= start) {
                return
            }

            //當前選取詞彙
            contentSelect.element = originText.substring(start, end)
            // Tapping search again on the same selection leaves the shown result and collection
            // state untouched.
            if (lastSearch.element == contentSelect.element) {
                return
            }
            // The previous word's state is saved before isCaptionCollection is reset to false for
            // the new word.
            if (lastSearch.element.isNotEmpty() && lastSearch.element != contentSelect.element) {
                outer.fragment.setCollection(lastSearch.element, outer.isCaptionCollection.element)
            }
            outer.isCaptionCollection.element = false
            // A blank selection such as "  " only shows the prompt again and leaves lastSearch
            // unchanged.
            if (contentSelect.element.isEmpty() || contentSelect.element.isBlank()) {
                outer.group_result.visibility = View.INVISIBLE
                outer.tv_hint.visibility = View.VISIBLE
                outer.tv_hint.text = outer.fragment.getString(R.string.please_select_word_want_query)
                return
            }

            //顯示所選詞彙並等待查詢
            outer.group_result.visibility = View.INVISIBLE
            outer.tv_hint.visibility = View.VISIBLE
            outer.tv_select.text = contentSelect.element
            outer.tv_hint.text = outer.fragment.getString(R.string.please_wait)

            //翻譯目標語言的ISO字串
            val ISOLanguage = Method.getTranslationISO(Method.reverseServerListToLanguage(outer.fragment.translatedLanguage))

            //有攔截過相同的話就直接顯示
            if (outer.fragment.vocabularyList.any { m ->
                m.list.vocabulary == contentSelect.element && m.list.translated.isNotEmpty()
            }) {
                // Takes the first cached entry with the same word to fill the result text and the
                // translate holder.
                val translateVoc: YouTubeCaptionCollectionListFragment.vocabulary? = outer.fragment.vocabularyList.firstOrNull { m ->
                    m.list.vocabulary == contentSelect.element
                }

                outer.group_result.visibility = View.VISIBLE
                outer.tv_hint.visibility = View.GONE
                outer.tv_result.text = translateVoc?.list?.translated
                lastSearch.element = contentSelect.element
                outer.fragment.lastSearchDialogSave = lastSearch.element
                translate.element = translateVoc?.list?.translated ?: ""
                // The icon is first reset to not collected, then the entry's isCollection decides
                // the final icon.
                outer.fragment.img_collection.setImageResource(R.drawable.voc_collection_before)

                if (translateVoc != null) {
                    if (translateVoc.isCollection) {
                        outer.fragment.img_collection.setImageResource(R.drawable.voc_collection)
                        outer.isCaptionCollection.element = true
                    } else {
                        // performClick runs the collection listener set in
                        // ShowVideoDialogClickListener, which flips isCaptionCollection from false
                        // to true, stores the word through setVocabularyList with 1 and switches
                        // the icon to collected.
                        outer.fragment.img_collection.performClick()
                    }
                }

                return
            }

            // The translation is fetched on a background thread, and this listener is passed in so
            // the runnable can reach the shared holders.
            if (ISOLanguage != outer.fragment.mainCaptionLanguage) {

                //線程 查翻譯結果
                Thread(TranslateRunnable(this, ISOLanguage)).start()
            } else {    //目標語言與字幕語言相同時直接使用所選詞彙
                outer.group_result.visibility = View.VISIBLE
                outer.tv_hint.visibility = View.GONE
                outer.tv_result.text = contentSelect.element

                outer.tv_result.text = contentSelect.element
                translate.element = contentSelect.element
                lastSearch.element = contentSelect.element
                outer.fragment.img_collection.setImageResource(R.drawable.voc_collection)
                // After the icon is set, performClick flips isCaptionCollection from false to
                // true, so the word is stored with 1 and the icon stays collected.
                outer.fragment.img_collection.performClick()
            }
        }
    }
}
