/*
 * Click handler that copies the sample TextView's text to the clipboard through the fragment's
 * cbMgr, then shows a short "copied" toast.
 */
package lab.italkutalk.fragment.video.study

import android.content.ClipData
import android.view.View
import android.widget.TextView
import android.widget.Toast

import lab.italkutalk.R
import lab.italkutalk.data.study.StudyRelateSentenceRes

internal class CopyTextListener(
        private val tvSample: TextView,
        private val fragment: VocabularyListFragment,
        private val result: StudyRelateSentenceRes.Result
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The text is read when the click happens, so it copies what tvSample shows at that
        // moment; "copiedText" is only the clip's label.
        val data = ClipData.newPlainText("copiedText", tvSample.text)
        fragment.cbMgr.setPrimaryClip(data)
        Toast.makeText(fragment.mActivity, fragment.getString(R.string.copied), Toast.LENGTH_SHORT).show()
    }
}
