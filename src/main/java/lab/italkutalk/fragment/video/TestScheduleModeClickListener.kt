/*
 * Switches the video test screen to mode 0 and styles the spell status tab as the active one. The
 * adapter gets the new mode and is redrawn. The spell tab gets its own background, elevation 5 and
 * full alpha, while the pronounce tab gets the plain background, no elevation and 0.3 alpha.
 * tvStatus then shows statusSpell, and the prompt text turns the test_blueGreen_frame color.
 */
package lab.italkutalk.fragment.video

import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref
import lab.italkutalk.R

class TestScheduleModeClickListener(
    private val pinyinAlpha: Ref.FloatRef,
    private val pronAlpha: Ref.FloatRef,
    private val tvSpellStatus: TextView,
    private val tvPronounceStatus: TextView,
    private val tvStatus: TextView,
    private val statusSpell: SpannableStringBuilder,
    private val tvPrompt: TextView,
    private val fragment: VideoTestFragment
) : View.OnClickListener {
    override fun onClick(p0: View?) {
        fragment.thisMode = 0
        // The mode is copied to the adapter before notifyDataSetChanged so that rebound rows use
        // it.
        fragment.adapter.mode = fragment.thisMode
        fragment.adapter.notifyDataSetChanged()
        // The alphas are written into shared Ref.FloatRef holders, so any other code holding the
        // same refs also reads 1.0 and 0.3 after this click.
        pinyinAlpha.element = 1.0f
        pronAlpha.element = 0.3f

        tvSpellStatus.background = ContextCompat.getDrawable(
            fragment.mActivity,
            R.drawable.bg_test_schedule_spell
        )
        tvPronounceStatus.background = ContextCompat.getDrawable(
            fragment.mActivity,
            R.drawable.bg_test_schedule_no
        )
        tvSpellStatus.elevation = 5.0f
        tvPronounceStatus.elevation = 0f
        tvSpellStatus.alpha = pinyinAlpha.element
        tvPronounceStatus.alpha = pronAlpha.element
        tvStatus.text = statusSpell

        tvPrompt.setTextColor(
            ContextCompat.getColor(
                fragment.mActivity,
                R.color.test_blueGreen_frame
            )
        )
    }
}
