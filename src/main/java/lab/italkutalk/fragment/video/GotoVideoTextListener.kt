/*
 * Click listener that sets the label of the go-to-video panel and makes the panel visible.
 */
package lab.italkutalk.fragment.video

import android.view.View
import android.widget.TextView
import lab.italkutalk.R
import lab.italkutalk.data.study.StudyRelateSentenceRes

internal class GotoVideoTextListener(
    private val tvGotoVideo: TextView,
    private val contentView: View,
    private val clGotoVideo: View,
    private val fragment: YouTubeCaptionCollectionListFragment,
    private val result: StudyRelateSentenceRes.Result
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The label depends on whether the server list has an entry at videoPosition. For example,
        // with three entries and videoPosition 2 the video label is used, and with videoPosition 3
        // the YouTube label is used.
        val goVideoStringRes = if (fragment.serverList.size > fragment.videoPosition) {
            R.string.pay_go_video
        } else {
            R.string.pay_go_youtube
        }
        tvGotoVideo.text = fragment.getString(goVideoStringRes)
        contentView.visibility = View.VISIBLE
        clGotoVideo.visibility = View.VISIBLE
    }

}
