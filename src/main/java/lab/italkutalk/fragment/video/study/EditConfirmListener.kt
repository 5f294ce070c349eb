/*
 * Confirms the vocabulary edit dialog. It reads both EditTexts and refuses a word that is already
 * saved under another vocabularyID for the same video. Otherwise it closes the dialog, writes the
 * new text into the list item and sends the edit request while a loading dialog shows. The item
 * changes before the server answers, so the list shows the new text at once.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.EditText
import android.widget.Toast

import lab.italkutalk.R
import lab.italkutalk.data.study.StudyVocabularyEditReq
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.ZhConverterUtil

internal class EditConfirmListener(
        private val edVoc: EditText,
        private val edTranslated: EditText,
        private val item: StudyVocabularyListRes.List,
        private val fragment: VocabularyListFragment,
        private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // When fragment.language is 1, the word is converted with ZhConverterUtil.toTraditional
        // before it is compared and stored.
        val vocabulary = edVoc.text.toString().let { if (fragment.language == 1) ZhConverterUtil.toTraditional(it) else it }
        val translated = edTranslated.text.toString()
        // The duplicate check uses the text in the form it is stored in.
        for (vocList in fragment.list) {
            // 同じ動画に同じ単語が別の vocabularyID で既にあれば編集できない
            if (vocList.vocabulary == vocabulary && vocList.vocabularyID != item.vocabularyID && vocList.videoID == item.videoID) {
                Toast.makeText(fragment.mActivity, fragment.getString(R.string.edit_failed_same_word), Toast.LENGTH_SHORT).show()
                return
        } }
        // If either field is empty, the click does nothing and the dialog stays open; no toast is
        // shown.
        if (vocabulary.isNotEmpty() && translated.isNotEmpty()) {
            val editReq = StudyVocabularyEditReq(item.vocabularyID, vocabulary, translated)
            /* 編集ダイアログを消す */
            DialogManager.getInstance().cancelDialog()
            item.vocabulary = vocabulary
            item.translated = translated
            DialogManager.getInstance().showLoading(fragment.mActivity)
            DataManager.getInstance().doStudyVocabularyEdit(editReq)
        }
    }
}
