package lab.italkutalk.activity

import android.view.View
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.ktx.Firebase

/**
 * Share action of the video action bar: builds the video's dynamic link and shares its short form.
 */
class ActionbarShareAction(
    val activity: YouTubeActivity,
    val videoID: String,
    val videoURL: String,
    val videoTitle: String,
    val thumbnails: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        Firebase.dynamicLinks.shortLinkAsync(ShortDynamicLink.Suffix.SHORT, ShareLinkBuilderLambda(this))
            .addOnSuccessListener(ShareLinkSuccessListener(this))
    }
}
