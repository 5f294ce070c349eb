/*
 * Opens the video picked in the go-to-video panel. videoPosition indexes serverList first and then
 * youglishList. A server video opens YouTubeActivity with request code 7, after a confirmation
 * when hasDeleteList is set. A YouGlish entry cancels the panel through tvCancel and opens its
 * YouTube watch URL instead. For example, with 4 server videos, position 5 picks youglishList[1].
 */
package lab.italkutalk.fragment.video.study

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.data.study.StudyRelateSentenceRes
import lab.italkutalk.manager.DialogManager

internal class VideoOpenListener(
        private val tvCancel: TextView,
        private val fragment: VocabularyListFragment,
        private val result: StudyRelateSentenceRes.Result
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (fragment.videoPosition < fragment.serverList.size) {
            // All dialogs are dismissed before the bundle is built; the confirmation message, when
            // one is needed, is shown after this.
            DialogManager.getInstance().dismissAll()
            val bundle = Bundle()

            bundle.putString("VideoID", fragment.serverList[fragment.videoPosition].videoID)
            bundle.putString("VideoURL", fragment.serverList[fragment.videoPosition].videoUrl)

            // With pending deletions, the activity starts only after the message button is tapped,
            // and that tap empties deleteList first.
            if (fragment.hasDeleteList) {
                DialogManager.getInstance().showMessage(fragment.mActivity, fragment.getString(R.string.collect_disappear_leave_msg), true)?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        DialogManager.getInstance().cancelDialog()
                        fragment.deleteList.clear()
                        fragment.mActivity.startActivityForResult(Intent(fragment.mActivity, YouTubeActivity::class.java)
                                .putExtras(bundle), 7)
                        // translatedEndIndex is set to -1 right after the launch, as in the
                        // no-deletion branch.
                        fragment.translatedEndIndex = -1
                    }
                })
            }
            else {
                fragment.mActivity.startActivityForResult(Intent(fragment.mActivity, YouTubeActivity::class.java)
                        .putExtras(bundle), 7)
                fragment.translatedEndIndex = -1
            }
        }
        else { // YouGlish の動画は YouTube で開く
            // performClick runs whatever handler tvCancel has, as if the user had tapped cancel,
            // before the URL is opened.
            tvCancel.performClick()
            fragment.doActionViewIntent("https://www.youtube.com/watch?v=" + fragment.youglishList[fragment.videoPosition - fragment.serverList.size].youtubeID)
        }
    }
}
