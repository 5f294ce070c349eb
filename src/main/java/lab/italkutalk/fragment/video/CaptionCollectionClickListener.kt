/*
 * Toggles whether the selected caption text is in the user's collection, switching its icons and
 * sending the change to the server. The state is read fresh on each click from the fragment's
 * collectionCaptionList rather than from the BooleanRef, and the result is written back into the
 * BooleanRef.
 */
package lab.italkutalk.fragment.video

import android.view.View
import android.widget.ImageView

import kotlin.jvm.internal.Ref

import lab.italkutalk.R
import lab.italkutalk.data.video.Info
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method

internal class CaptionCollectionClickListener(private val isCaptionCollection: Ref.BooleanRef, private val imgCollection: ImageView, private val fragment: YouTubeSpeechFragment, private val simpleText: String, private val originText: String, private val contentSelect: Ref.ObjectRef<String>) : View.OnClickListener {
    override fun onClick(v: View) {
        isCaptionCollection.element = fragment.collectionCaptionList.contains(contentSelect.element)
        var vocabularyID = ""
        if (isCaptionCollection.element) {
            // vocabularyIDList is read at the same index as the text in collectionCaptionList; if
            // there is no ID at that index, an empty ID is sent.
            vocabularyID = fragment.vocabularyIDList.getOrNull(fragment.collectionCaptionList.indexOf(contentSelect.element)) ?: ""
        }
        // Status 2 is sent when the text is already collected and 1 when it is not.
        val status = if (isCaptionCollection.element) 2 else 1
        val collectionList = Info(vocabularyID, fragment.videoID, contentSelect.element, Method.getLanguageIndex(fragment.language))
        val videoCaptionCollectionReq = VideoCaptionCollectionReq(arrayOf(collectionList), status)
        // The icon shows the state after the toggle: collected text switches to
        // voc_collection_before, and other text switches to voc_collection.
        val collectionIcon = if (isCaptionCollection.element) R.drawable.voc_collection_before else R.drawable.voc_collection
        // Keep the sentence icon on the main screen in sync when the selected text is the current caption
        if (contentSelect.element == (fragment.captionList[fragment.position]).content) {
            fragment.view!!.findViewById<ImageView>(R.id.img_collection_sentence).setImageResource(collectionIcon)
        }
        imgCollection.setImageResource(collectionIcon)
        DataManager.getInstance().doVideoCaptionCollection(videoCaptionCollectionReq)
    }
}
