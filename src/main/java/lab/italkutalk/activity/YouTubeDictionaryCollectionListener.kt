/*
 * Toggles whether the selected caption text is collected. It re-reads membership from the
 * activity's collection list and builds a one-item request, with action 1 to collect or 2 to
 * uncollect. It flips the icon at once and sends the request through DataManager, so the icon
 * changes before any reply.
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

class YouTubeDictionaryCollectionListener(
    private val isCaptionCollection: Ref.BooleanRef,
    private val imgCollection: ImageView,
    private val outer: CaptionDictionaryLongClickListener,
    private val isChineseSimple: Boolean,
    private val simpleText: String,
    private val originText: String,
    private val contentSelect: Ref.ObjectRef<String>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        isCaptionCollection.element = outer.activity.collectionCaptionList.contains(contentSelect.element)
        val vocabularyID = if (isCaptionCollection.element) {
            // vocabularyIDList is read at the caption's index, so the two lists must stay aligned;
            // a missing entry gives an empty ID, as a new collection does.
            val captionIndex = outer.activity.collectionCaptionList.indexOf(contentSelect.element)
            outer.activity.vocabularyIDList.getOrNull(captionIndex) ?: ""
        } else {
            ""
        }
        val act = if (isCaptionCollection.element) {
            // 取消收藏
            2
        } else {
            // 收藏
            1
        }
        val info = Info(
            vocabularyID,
            outer.activity.videoID,
            contentSelect.element,
            Method.getLanguageIndex(outer.activity.mainCaptionLanguage)
        )
        val videoCaptionCollectionReq = VideoCaptionCollectionReq(arrayOf(info), act)
        // The icon shows the state after the toggle, so this mapping is the reverse of the click
        // listener's.
        val collectionIcon = if (isCaptionCollection.element) {
            R.drawable.voc_collection_before
        } else {
            R.drawable.voc_collection
        }
        imgCollection.setImageResource(collectionIcon)
        DataManager.getInstance().doVideoCaptionCollection(videoCaptionCollectionReq)
    }
}
