/*
 * Builder block for a Firebase Dynamic Link that shares a video. It reads the id, URL, title and
 * thumbnail from the share action and sets the deep link, its domain prefix, the Android and iOS
 * app parameters and the social preview.
 */
package lab.italkutalk.activity

import android.net.Uri
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.iosParameters
import com.google.firebase.dynamiclinks.ktx.socialMetaTagParameters
import lab.italkutalk.R

class ShareLinkBuilderLambda(val action: ActionbarShareAction) : (DynamicLink.Builder) -> Unit{
    override fun invoke(builder: DynamicLink.Builder){
        // id, url, title and thumbnails are appended as query parameters in this order, with each
        // value encoded for the query string.
        builder.setLink(Uri.parse(action.activity.getString(R.string.Link_URL)+ "/video?id=" + Uri.encode(action.videoID) + "&url=" + Uri.encode(action.videoURL) + "&title=" + Uri.encode(action.videoTitle) +"&thumbnails="+Uri.encode(action.thumbnails)))
        // The same string resource serves as both the base of the link and the domain prefix.
        builder.setDomainUriPrefix(action.activity.getString(R.string.Link_URL))
        builder.androidParameters(action.activity.packageName){
            setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=lab.italkutalk"))
        }
        builder.iosParameters("lab.iTalkuTalk"){
            setAppStoreId("YOUR_APP_STORE_ID")
        }
        builder.socialMetaTagParameters {
            setTitle("iTalkuTalk Video")
            setDescription(action.videoTitle)
            // The thumbnail is parsed as given here, without the encoding applied in the link
            // query.
            setImageUrl(Uri.parse(action.thumbnails))
        }
    }
}
