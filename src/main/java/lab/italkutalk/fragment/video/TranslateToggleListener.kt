/*
 * Click listener that shows or hides the translation text and swaps the translate icon to match.
 */
package lab.italkutalk.fragment.video

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import lab.italkutalk.R
import lab.italkutalk.data.study.StudyRelateSentenceRes

internal class TranslateToggleListener(
    private val tvTranslation: TextView,
    private val imgTranslate: ImageView,
    private val fragment: YouTubeCaptionCollectionListFragment,
    private val result: StudyRelateSentenceRes.Result
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Only GONE counts as hidden, so a view that is INVISIBLE is set to GONE. Showing the text
        // sets the disabled icon, and hiding it sets the enabled one.
        val enableTranslation = tvTranslation.visibility == View.GONE

        imgTranslate.setImageDrawable(
            fragment.mActivity.getDrawable(
                if (enableTranslation) R.drawable.google_disable else R.drawable.google_enable
            )
        )
        tvTranslation.visibility = if (enableTranslation) View.VISIBLE else View.GONE
    }

}
