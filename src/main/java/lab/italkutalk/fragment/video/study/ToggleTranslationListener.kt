/*
 * Click handler that switches the translation TextView between GONE and VISIBLE and changes the
 * translate icon to match.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.data.study.StudyRelateSentenceRes

internal class ToggleTranslationListener(
        private val tvTranslation: TextView,
        private val imgTranslate: ImageView,
        private val fragment: VocabularyListFragment,
        private val result: StudyRelateSentenceRes.Result
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Any state other than GONE counts as shown, including INVISIBLE, so such a click hides
        // the view.
        val isShow = tvTranslation.visibility == View.GONE
        // The icon is google_disable while the translation is visible and google_enable while it
        // is hidden.
        imgTranslate.setImageDrawable(fragment.mActivity.getDrawable(
                if (isShow) R.drawable.google_disable else R.drawable.google_enable
        ))
        tvTranslation.visibility = if (isShow) View.VISIBLE else View.GONE
    }
}
