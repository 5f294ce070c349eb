/*
 * Handles the caption dictionary's lookup click. It reads the selected range of the caption
 * TextView and takes the matching substrings from the original and simplified texts. It then picks
 * a target language and either translates on a worker thread or, when that language equals the
 * main caption language, shows the selection itself. Both paths show the result area, refresh the
 * shared collected flag from the activity's list and collect a word that is not yet collected by
 * clicking the collection icon. contentSelect and isCaptionCollection are shared with the
 * collection listener.
 */
package lab.italkutalk.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import kotlin.jvm.internal.Ref
import lab.italkutalk.R
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.getTranslation

/**
 * The indices from tvCaption are applied to both originText and simpleText, so both strings must
 * reach at least the selection end, or substring throws.
 */
class YouTubeDictionaryClickListener(
    private val tvCaption: TextView,
    private val group: Group,
    private val tvHint: TextView,
    private val tvSelect: TextView,
    private val tvResult: TextView,
    private val isCaptionCollection: Ref.BooleanRef,
    private val imgCollection: ImageView,
    private val outer: CaptionDictionaryLongClickListener,
    private val isChineseSimple: Boolean,
    private val simpleText: String,
    private val originText: String,
    private val contentSelect: Ref.ObjectRef<String>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val selectStart = tvCaption.selectionStart
        // selectionStart is -1 when nothing is selected, and an empty range (end equal to start)
        // does nothing, leaving the panel unchanged.
        if (selectStart >= 0) {
            val selectEnd = tvCaption.selectionEnd
            if (selectEnd > selectStart) {
                // Stored in the shared ref so the collection listener queries and sends this same
                // original text.
                contentSelect.element = originText.substring(selectStart, selectEnd)
                val contentSelectSimple = simpleText.substring(selectStart, selectEnd)
                // A selection made only of whitespace fails this check and goes to the hint branch
                // at the end.
                if (contentSelect.element?.isNotEmpty() == true && contentSelect.element?.isNotBlank() == true) {
                    group.visibility = View.INVISIBLE
                    tvHint.visibility = View.VISIBLE
                    // The simplified text is only shown; lookup and collection still use the
                    // original text.
                    tvSelect.text = if (!isChineseSimple)
                        contentSelect.element
                    else
                        contentSelectSimple
                    tvHint.text = outer.activity.getString(R.string.please_wait)
                    // Order of choice: the activity's translatedLanguage when non-zero, then the
                    // sub caption language, then the stored dictionary language with any code
                    // containing "zh" mapped to "zh-tw", then "en". For example, stored "zh-cn"
                    // gives "zh-tw", and a null sp or language gives "en".
                    val translationLanguageISO = if (outer.activity.translatedLanguage != 0) {
                        // 有抓到翻譯語系
                        Method.getTranslationISO(
                            Method.reverseServerListToLanguage(
                                outer.activity.translatedLanguage
                            )
                        )
                    } else {
                        // 自行判斷翻譯語系
                        if (outer.activity.subCaptionLanguage.isEmpty()) {
                            // 找字典版本
                            DataManager.getInstance().sp?.language?.let {
                                if (it.contains("zh")) {
                                    "zh-tw"
                                } else {
                                    it
                                }
                            } ?: "en"
                        } else {
                            outer.activity.subCaptionLanguage
                        }
                    }
                    // A translation is only requested when the target differs from the main
                    // caption language, and the request runs on a new Thread rather than the click
                    // thread.
                    if (translationLanguageISO != outer.activity.mainCaptionLanguage) {
                        Thread {
                            getTranslation(
                                contentSelect.element,
                                outside = outer.activity,
                                frontLanguage = translationLanguageISO,
                                backLanguage = outer.activity.mainCaptionLanguage
                            ) {
                                // 自動暫停
                                outer.activity.exist(outer.activity.player)?.pause()
                                group.visibility = View.VISIBLE
                                tvHint.visibility = View.GONE
                                tvResult.text = it.translatedText
                                // Refreshing the shared flag lets the collection listener see the
                                // current state; for an uncollected word, performClick runs that
                                // listener, which sends a collect request and switches the icon.
                                isCaptionCollection.element = outer.activity.collectionCaptionList.contains(contentSelect.element)
                                val collectionIcon = if (isCaptionCollection.element) {
                                    R.drawable.voc_collection
                                } else {
                                    R.drawable.voc_collection_before
                                }
                                imgCollection.setImageResource(collectionIcon)
                                if (!isCaptionCollection.element)
                                    imgCollection.performClick()
                            }
                        }.start()
                    } else {
                        group.visibility = View.VISIBLE
                        tvHint.visibility = View.GONE
                        // With matching languages there is nothing to translate, so the selection
                        // itself becomes the result.
                        tvResult.text = contentSelect.element
                        isCaptionCollection.element = outer.activity.collectionCaptionList.contains(contentSelect.element)
                        val collectionIcon = if (isCaptionCollection.element) {
                            R.drawable.voc_collection
                        } else {
                            R.drawable.voc_collection_before
                        }
                        imgCollection.setImageResource(collectionIcon)
                        if (!isCaptionCollection.element)
                            imgCollection.performClick()
                    }
                } else {
                    // Whitespace-only selection: hide the result and ask for a word.
                    group.visibility = View.INVISIBLE
                    tvHint.visibility = View.VISIBLE
                    tvHint.text = outer.activity.getString(R.string.please_select_word_want_query)
                }
            }
        }
    }
}
