/*
 * Handles a successfully shortened dynamic link by logging each warning Firebase returned and then
 * offering the short link as plain text through a share chooser started from the action's
 * activity.
 */
package lab.italkutalk.activity

import android.content.Intent
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.ShortDynamicLink
import lab.italkutalk.R
import lab.italkutalk.tool.Method

class ShareLinkSuccessListener(private val action: ActionbarShareAction) : OnSuccessListener<ShortDynamicLink> {
    override fun onSuccess(shortDynamicLink: ShortDynamicLink) {
        shortDynamicLink.warnings
                .forEach { Method.logE("warnings", it.message ?: "") }
        val shortLink = shortDynamicLink.shortLink
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, this@ShareLinkSuccessListener.action.activity.getString(R.string.share_link))
            // The safe call passes a null extra when there is no short link, rather than the text
            // "null".
            putExtra(Intent.EXTRA_TEXT, shortLink?.toString())
        }
        action.activity.startActivity(Intent.createChooser(shareIntent, "Share iTalkuTalk Video"))
    }
}
