/*
 * Applies a collection-check response to a DictionaryFragment when run. In search-dialog mode it
 * only records checkVocabulary and, for added words, vocabularyID. Otherwise it resets
 * collectionMap to hold at most this word, refreshes the collection icon and its click listener,
 * and shows the edit label only for added words. A word that is not yet added gets a
 * caption-collection request through DataManager; an added word gets edit handling through
 * setEditListen.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.data.study.StudyCollectionCheckRes
import lab.italkutalk.data.video.Info
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.manager.DataManager

internal class CollectionCheckRunnable(private val fragment: DictionaryFragment, private val response: Any) : Runnable {
    override fun run() {
        // The cast throws if response is another type; later lines read response.result without a
        // cast because of this smart cast.
        val isAdded = (response as StudyCollectionCheckRes).result.isAdded
        val resId = if (isAdded) R.drawable.dic_collection else R.drawable.dic_collection_before
        val vocabulary = response.result.vocabulary
        if (fragment.isSearchDialog) {
            fragment.checkVocabulary = isAdded
            if (isAdded) {
                fragment.vocabularyID = response.result.vocabularyID
            }
        } else {
            // Clearing first keeps the map limited to the word just checked.
            fragment.collectionMap.clear()
            if (isAdded) {
                fragment.collectionMap[vocabulary] = response.result.vocabularyID
            }
            // view!! throws if the fragment has no view when this runs.
            fragment.view!!.findViewById<ImageView>(R.id.img_collection_source)?.setImageResource(resId)
            fragment.view!!.findViewById<ImageView>(R.id.img_collection_source)?.setOnClickListener(VocCollectionClickListener(fragment, response, vocabulary))
            fragment.view!!.findViewById<TextView>(R.id.tv_edit)?.
                    visibility = if (isAdded) View.VISIBLE else View.GONE
            if (!isAdded) {
                val videoID = response.result.videoID
                val language = response.result.language
                val info = Info("", videoID, vocabulary, language)
                // Sends one Info entry with a count of 1, built from the response's videoID,
                // vocabulary and language.
                val req = VideoCaptionCollectionReq(arrayOf(info), 1)
                fragment.isSearchDialog = false
                // Replaces the not-yet-collected icon set above before the request is sent.
                fragment.view!!.findViewById<ImageView>(R.id.img_collection_source)?.setImageResource(R.drawable.dic_collection)
                DataManager.instance.doVideoCaptionCollection(req)
            } else {
                fragment.setEditListen(response.result.vocabularyID, response.result.vocabulary)
            }
        }
    }
}
