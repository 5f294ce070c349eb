/*
 * Saves changes made in an edit dialog to one collected vocabulary item. On a click it reads the
 * word and translation fields. It rejects the word with a toast if another item in the fragment's
 * collection list already holds that word. Otherwise, when both fields are non-empty, it closes
 * the dialog, writes the new values into the item in place, shows a loading indicator and sends
 * the edit request.
 */
package lab.italkutalk.fragment.video

import android.annotation.SuppressLint
import android.view.View
import android.widget.EditText
import android.widget.Toast
import lab.italkutalk.R
import lab.italkutalk.data.study.StudyVocabularyEditReq
import lab.italkutalk.data.video.VideoDetailRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.ZhConverterUtil

internal class EditDialogSaveListener(
    private val edVoc: EditText,
    private val edTranslated: EditText,
    private val item: VideoDetailRes.CollectionList,
    private val fragment: YouTubeCaptionCollectionListFragment,
    private val position: Int
) : View.OnClickListener {

    @SuppressLint("SetTextI18n")
    override fun onClick(view: View?) {
        // A Chinese word is saved in Traditional form.
        val voc = edVoc.text.toString().let { if (fragment.mainCaptionLanguage.contains("zh")) ZhConverterUtil.toTraditional(it) else it }
        val translated = edTranslated.text.toString()
        var alreadyCollection = false
        // The item being edited is skipped, so saving its own unchanged word is not treated as a
        // duplicate. The comparison uses the input in the form it will be saved in.
        for (i in fragment.collectionList) {
            if (i.vocabulary == voc && i.vocabularyID != item.vocabularyID) {
                alreadyCollection = true
                break
            }
        }
        if (alreadyCollection) {
            Toast.makeText(
                fragment.mActivity,
                fragment.getString(R.string.edit_failed_same_word),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // If either field is empty, nothing happens and the dialog stays open.
        if (voc.isNotEmpty() && translated.isNotEmpty()) {
            val studyVocabularyEditReq =
                StudyVocabularyEditReq(item.vocabularyID, voc, translated)
            DialogManager.getInstance().cancelDialog()
            // The local item is changed before the request is made, not after a response comes
            // back.
            item.vocabulary = voc
            item.translated = translated
            DialogManager.getInstance().showLoading(fragment.mActivity)
            DataManager.getInstance().doStudyVocabularyEdit(studyVocabularyEditReq)
        }
    }
}
