/*
 * Runnable that updates the collection UI for the video. It reads the activity's isCollection flag
 * as it stood before the toggle to pick the action-bar icon and toast text. It then flips that
 * flag and re-enables the collection image.
 */
package lab.italkutalk.activity

import android.view.View
import android.widget.ImageView
import android.widget.Toast

import lab.italkutalk.R
import lab.italkutalk.data.video.VideoCollectionReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.CustomActionBar

internal class CollectionToggleTask(private val activity: YouTubeActivity) : Runnable {

    override fun run() {
        val resId = if (activity.isCollection) R.drawable.video_save_before else R.drawable.video_save
        val collectionTextResId = if (activity.isCollection) R.string.collection_cancel else R.string.collection
        var text = activity.getString(collectionTextResId)

        val imgView = activity!!.findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(3, resId)
        if (imgView != null) {
            imgView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The action code is read when the click happens: 2 while the video is
                    // collected, 1 otherwise.
                    val req = VideoCollectionReq(activity.videoID, if (activity.isCollection) 2 else 1)
                    val resId = if (activity.isCollection) R.drawable.video_save else R.drawable.video_save_before
                    DataManager.getInstance().doVideoCollection(req)
                    activity!!.findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(
                        3,
                        resId
                    )
                }
            })
        }

        text += " " + activity.getString(R.string.video)
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
        // The flip must come after the icon and text are chosen; moving it earlier would invert
        // both.
        activity.isCollection = !activity.isCollection

        val temp = activity.findViewById<ImageView>(R.id.img_collection)
        if (temp != null) {
            temp.isEnabled = true
        }
    }
}
