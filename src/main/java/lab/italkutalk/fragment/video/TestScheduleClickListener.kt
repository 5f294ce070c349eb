/*
 * Switches the video test screen to mode 1 when clicked. It stores the mode on the fragment,
 * copies it into the adapter and redraws the list. It then restyles the two schedule tabs, so the
 * pronounce tab is raised and fully opaque and the spell tab is flat at 0.3 alpha. The alphas are
 * written into FloatRef holders that the listener shares with whoever created it, so they see the
 * new values.
 */
package lab.italkutalk.fragment.video

import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import kotlin.jvm.internal.Ref

import lab.italkutalk.R

internal class TestScheduleClickListener (
    private val pinyinAlpha: Ref.FloatRef,
    private val pronAlpha: Ref.FloatRef,
    private val tvSpellStatus: TextView,
    private val tvPronounceStatus: TextView,
    private val tvStatus: TextView,
    private val statusPronounce: SpannableStringBuilder,
    private val tvPrompt: TextView,
    private val fragment: VideoTestFragment,
    ) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.thisMode = 1
        // The adapter keeps its own copy of the mode, so it has to be set before
        // notifyDataSetChanged for the rows to redraw in the new mode.
        fragment.adapter.mode = fragment.thisMode
        fragment.adapter.notifyDataSetChanged()

        //更新按鈕UI
        pinyinAlpha.element= 0.3f
        pronAlpha.element= 1f
        tvSpellStatus.background = ContextCompat.getDrawable(fragment.mActivity, R.drawable.bg_test_schedule_no)
        tvPronounceStatus.background = ContextCompat.getDrawable(fragment.mActivity, R.drawable.bg_test_schedule_speak)
        tvSpellStatus.elevation = 0f
        tvPronounceStatus.elevation = 5f
        tvSpellStatus.alpha = pinyinAlpha.element
        tvPronounceStatus.alpha = pronAlpha.element

        tvStatus.text = statusPronounce
        tvPrompt.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.test_orange_frame))
    }
}
