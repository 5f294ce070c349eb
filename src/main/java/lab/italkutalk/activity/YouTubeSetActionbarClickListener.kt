/*
 * Builds a share link for the current video with Firebase Dynamic Links. The video ID, URL, title
 * and thumbnail are each URL-encoded into a long link, which is shortened asynchronously. On
 * success, the short link and the flow-chart preview link go to the activity's doShare. On
 * failure, the error is logged to the server.
 */
package lab.italkutalk.activity

import android.net.Uri
import android.view.View
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.dynamiclinks.ktx.component1
import com.google.firebase.dynamiclinks.ktx.component2
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.ktx.Firebase
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.manager.DataManager

class YouTubeSetActionbarClickListener(
    private val activity: YouTubeActivity,
    private val videoID: String,
    private val videoURL: String,
    private val videoTitle: String,
    private val thumbnails: String
) : View.OnClickListener {

    override fun onClick(view: View?) {
        Firebase.dynamicLinks.shortLinkAsync(
            ShortDynamicLink.Suffix.SHORT
        ) {
            // Uri.encode keeps characters such as & or = in a title from breaking the query
            // string.
            setLongLink(Uri.parse(
                "https://share.example/video?id=${Uri.encode(videoID)}&link=${Uri.encode(videoURL)}&title=${Uri.encode(videoTitle)}&image=${Uri.encode(thumbnails)}"
            ))
        }.addOnSuccessListener { (shortLink, flowChartLink) ->
            activity.doShare(shortLink.toString(), flowChartLink.toString())
        }.addOnFailureListener {
            // An error whose text equals the activity's errorString is not sent to the server, but
            // it is still printed.
            if (activity.errorString != it.toString()) {
                DataManager.getInstance().doExceptionLog(
                    ExceptionLogReq(
                        "YoutubeActivity_Firebase",
                        it.toString()
                    )
                )
            }
            it.printStackTrace()
        }
    }

}
