/*
 * Adds a caption sentence to the user's collection, or removes it if it is already there, and
 * swaps the icon to match. The sentence is treated as collected when collectionCaptionList
 * contains it. Its ID comes from the same index in vocabularyIDList. The shared BooleanRef gets
 * this state so that the code which created the listener can read it.
 */
package lab.italkutalk.activity

import android.view.View
import android.widget.ImageView

import kotlin.jvm.internal.Ref

import lab.italkutalk.R
import lab.italkutalk.data.video.Info
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method

internal class RecordDialogCollectionClickListener(private val isCaptionCollection: Ref.BooleanRef, private val topic: String, private val imgCollection: ImageView, private val activity: YouTubeActivity, private val position: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        isCaptionCollection.element = activity.collectionCaptionList.contains(topic)
        var vocabularyID = ""
        if (isCaptionCollection.element) {
            val captionIndex = activity.collectionCaptionList.indexOf(topic)
            // If the ID list is shorter than the caption list, an empty ID is sent.
            vocabularyID = activity.vocabularyIDList.getOrNull(captionIndex) ?: ""
        }
        // 2 removes the collected caption, 1 adds it
        val collectionType = if (isCaptionCollection.element) 2 else 1
        // The ID stays empty when adding, because it is only looked up for sentences already
        // collected.
        val video = Info(vocabularyID, activity.videoID, topic, Method.getLanguageIndex(activity.mainCaptionLanguage))
        val captionCollectionReq = VideoCaptionCollectionReq(arrayOf<Info>(video), collectionType)
        // The icon shows the state after the toggle, so a sentence that was collected gets the
        // uncollected icon.
        val collectionIcon = if (isCaptionCollection.element) R.drawable.voc_collection_before else R.drawable.voc_collection
        imgCollection.setImageResource(collectionIcon)
        // Set selection collection vocabulary
        DataManager.getInstance().doVideoCaptionCollection(captionCollectionReq)
    }
}
