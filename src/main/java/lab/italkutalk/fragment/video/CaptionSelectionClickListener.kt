/*
 * Handles a click by reading the selection in tv_caption, cutting the same character range from
 * the two parallel strings originText and simpleText, and showing either a translation of it or
 * the text itself in the result views. The target language comes from fragment.translatedLanguage,
 * then fragment.subCaptionLanguage, then the stored preference. Results are shared through Ref
 * holders: contentSelect gets the selected text, and isCaptionCollection gets whether
 * fragment.collectionCaptionList already holds it.
 */
package lab.italkutalk.fragment.video

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import kotlin.jvm.internal.Ref
import lab.italkutalk.R
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.getTranslation

/**
 * originText and simpleText are cut with the offsets of tv_caption's selection, so both must be at
 * least as long as the selected range or substring throws.
 */
internal class CaptionSelectionClickListener(
        private val tv_caption: TextView,
        private val group_result: Group,
        private val tv_hint: TextView,
        private val tv_select: TextView,
        private val tv_result: TextView,
        private val isCaptionCollection: Ref.BooleanRef,
        private val img_collection: ImageView,
        private val fragment: YouTubeSpeechFragment,
        private val simpleText: String,
        private val originText: String,
        private val contentSelect: Ref.ObjectRef<String>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val start = tv_caption.selectionStart
        // A negative start means tv_caption has no selection, so nothing changes.
        if (start < 0) return
        val end = tv_caption.selectionEnd
        // A collapsed selection, such as start 4 and end 4, is a cursor rather than a range, so
        // the click is ignored.
        if (end <= start) return

        // For a selection of 4 to 9, indices 4 through 8 are taken from each string.
        contentSelect.element = originText.substring(start, end)
        val englishText = simpleText.substring(start, end)
        if (!contentSelect.element.isNullOrBlank()) {
            group_result.visibility = View.INVISIBLE
            tv_hint.visibility = View.VISIBLE
            // The label shows the simpleText range only when fragment.isChineseSimple is true.
            tv_select.text = if (fragment.isChineseSimple) englishText else contentSelect.element
            tv_hint.text = fragment.getString(R.string.please_wait)

            // For example, a non-zero translatedLanguage is mapped through Method, a non-empty
            // subCaptionLanguage is used as is, and otherwise a saved "zh-cn" becomes "zh-tw" and
            // a missing preference gives "en".
            val languageISO =  if (fragment.translatedLanguage != 0) {
                    val language = Method.reverseServerListToLanguage(fragment.translatedLanguage)
                    Method.getTranslationISO(language)

            } else {
                if (fragment.subCaptionLanguage.isEmpty()) {
                    val language = DataManager.getInstance().sp?.language
                    language?.let { if (it.contains("zh")) "zh-tw" else it } ?: "en"

                } else {
                    fragment.subCaptionLanguage
                }
            }

            // A translation is requested only when the target differs from fragment.language;
            // otherwise the selected text itself is shown as the result.
            if (languageISO != fragment.language) {
                Thread(Runnable {
                    // The request starts on a new thread, and the callback sets the result views,
                    // the collection flag and the icon.
                    getTranslation(contentSelect.element, fragment.mActivity as AppCompatActivity, languageISO, fragment.language) {

                        group_result.visibility = View.VISIBLE
                        tv_hint.visibility = View.GONE
                        tv_result.text = it.translatedText

                        isCaptionCollection.element =
                                fragment.collectionCaptionList.contains(contentSelect.element)

                        val resource = when (isCaptionCollection.element) {
                            true -> R.drawable.voc_collection
                            false -> R.drawable.voc_collection_before
                        }
                        img_collection.setImageResource(resource)

                        // Clicking the icon programmatically runs its own click handler for a
                        // selection that is not yet in the collection.
                        if (!isCaptionCollection.element) img_collection.performClick()
                    }
                }).start()


            } else {

                group_result.visibility = View.VISIBLE
                tv_hint.visibility = View.GONE
                tv_result.text = contentSelect.element

                isCaptionCollection.element =
                        fragment.collectionCaptionList.contains(contentSelect.element)

                val resource = when (isCaptionCollection.element) {
                    true -> R.drawable.voc_collection
                    false -> R.drawable.voc_collection_before
                }
                img_collection.setImageResource(resource)


                if (!isCaptionCollection.element) img_collection.performClick()

            }
        } else {
            // A selection made only of whitespace shows the prompt to pick a word instead.
            group_result.visibility = View.INVISIBLE
            tv_hint.visibility = View.VISIBLE
            tv_hint.text = fragment.getString(R.string.please_select_word_want_query)
        }
    }

}
