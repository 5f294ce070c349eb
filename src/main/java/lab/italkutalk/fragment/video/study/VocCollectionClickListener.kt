/*
 * Builds and sends a request that adds or removes one word from the video caption collection. The
 * video ID and language come from a prior collection-check response, and the loading dialog is
 * shown before the request goes out.
 */
package lab.italkutalk.fragment.video.study

import android.app.Activity
import android.view.View
import lab.italkutalk.data.study.StudyCollectionCheckRes
import lab.italkutalk.data.video.Info
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager

internal class VocCollectionClickListener(
    private val fragment: DictionaryFragment,
    private val arg: Any,
    private val voc: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // arg must be a StudyCollectionCheckRes; any other type fails at this cast.
        val videoID = (arg as StudyCollectionCheckRes).result.videoID
        val language = (arg as StudyCollectionCheckRes).result.language
        // 2 removes an existing collection entry, 1 adds a new one
        val action = if (fragment.collectionMap.containsKey(voc)) 2 else 1
        val captionKey =
            if (action == 2) fragment.collectionMap[voc] ?: "" else ""
        val info =
            Info(captionKey, videoID, voc, language)
        val req = VideoCaptionCollectionReq(arrayOf(info), action)
        // Clears the fragment's search-dialog flag before the request starts.
        fragment.isSearchDialog = false
        DialogManager.getInstance().showLoading(fragment.mActivity as Activity)
        DataManager.getInstance().doVideoCaptionCollection(req)
    }
}
