/*
 * On click, toggles whether the current caption line is collected: it builds a request with action
 * 2 if the title is already in the fragment's collection list and 1 otherwise, updates both icons
 * and sends the request.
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

internal class CollectionClickListener(private val isCaptionCollection: Ref.BooleanRef, private val title: String, private val imgCollection: ImageView, private val owner: SetListenClickListener) : View.OnClickListener {

    override fun onClick(view: View) {
        isCaptionCollection.element = owner.fragment.collectionCaptionList.contains(title)
        // Reads vocabularyIDList at the title's index in collectionCaptionList, so both lists must
        // stay aligned; a missing entry gives an empty ID.
        val vocabularyID = if (isCaptionCollection.element) owner.fragment.vocabularyIDList.getOrNull(owner.fragment.collectionCaptionList.indexOf(title)) ?: "" else ""
        val videoCaptionCollectionReq = VideoCaptionCollectionReq(
            arrayOf(
                Info(
                    vocabularyID,
                    owner.fragment.videoID,
                    title,
                    Method.getLanguageIndex(owner.fragment.language)
                )
            ), if (isCaptionCollection.element) 2 else 1
        )

        val image = if (isCaptionCollection.element) R.drawable.voc_collection_before else R.drawable.voc_collection
        // The sentence icon in the fragment view and the passed icon get the same image; view!!
        // throws if the fragment has no view.
        owner.fragment.view!!.findViewById<ImageView>(R.id.img_collection_sentence).setImageResource(image)
        imgCollection.setImageResource(image)
        DataManager.getInstance().doVideoCaptionCollection(videoCaptionCollectionReq)
    }
}
