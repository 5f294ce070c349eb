/*
 * Click handler that opens the go-to-video panel and picks its label from where videoPosition
 * falls. A position below serverList.size gets pay_go_video, and any other position gets
 * pay_go_youtube. For example, with 3 server videos, position 3 gets pay_go_youtube.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.data.study.StudyRelateSentenceRes

internal class GotoVideoListener(
        private val tvGotoVideo: TextView,
        private val panelView: View,
        private val clGotoVideo: View,
        private val fragment: VocabularyListFragment,
        private val result: StudyRelateSentenceRes.Result
) : View.OnClickListener {
    override fun onClick(v: View?) {
        tvGotoVideo.text = fragment.getString(if (fragment.serverList.size > fragment.videoPosition ) R.string.pay_go_video else R.string.pay_go_youtube)
        panelView.visibility = View.VISIBLE
        clGotoVideo.visibility = View.VISIBLE
    }
}
