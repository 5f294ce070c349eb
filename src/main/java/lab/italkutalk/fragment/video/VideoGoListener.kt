/*
 * Opens the chosen video. When the server list has an entry at videoPosition, it reloads that
 * video in YouTubeActivity and dismisses all dialogs and the fragment. Otherwise it clicks the
 * cancel view and opens the YouTube watch page for the held ID.
 */
package lab.italkutalk.fragment.video

import android.os.Bundle
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.data.study.StudyRelateSentenceRes
import lab.italkutalk.manager.DialogManager

internal class VideoGoListener(
    private val tvCancel: TextView,
    private val videoId: Ref.ObjectRef<String>,
    private val fragment: YouTubeCaptionCollectionListFragment,
    private val result: StudyRelateSentenceRes.Result
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (fragment.videoPosition < fragment.serverList.size) {
            val bundle = Bundle()
            bundle.putString("VideoID", fragment.serverList[fragment.videoPosition].videoID)
            bundle.putString("VideoURL", fragment.serverList[fragment.videoPosition].videoUrl)
            (fragment.mActivity as? YouTubeActivity)?.resetVideo(
                fragment.serverList[fragment.videoPosition].videoID,
                fragment.serverList[fragment.videoPosition].videoUrl
            )
            // If the activity is not a YouTubeActivity the reset is skipped, but everything is
            // still dismissed.
            DialogManager.getInstance().dismissAll()
            fragment.dismiss()
        } else {
            tvCancel.performClick()
            // videoId is a shared reference, so this reads the ID stored in it at click time.
            fragment.doActionViewIntent("https://www.youtube.com/watch?v=${videoId.element}")
        }
    }

}
