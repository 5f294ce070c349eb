/*
 * Removes the YouTube player fragment from its FragmentManager when the dialog is dismissed, so
 * the player is taken down with the dialog.
 */
package lab.italkutalk.fragment.video.study

import android.content.DialogInterface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.youtube.player.YouTubePlayerSupportFragment

class YouTubeFragmentDismissListener(
    private val fm: FragmentManager,
    private val fgYoutube: YouTubePlayerSupportFragment
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // Remove the YouTube fragment once the dialog is dismissed
        if (fgYoutube is Fragment && !fm.isDestroyed) {
            // Removal is skipped once the manager is destroyed, because committing then would
            // throw; commit is asynchronous, so the removal runs later.
            fm.beginTransaction().remove(fgYoutube as Fragment).commit()
        }
    }
}
