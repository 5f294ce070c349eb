/*
 * Toggles the collected state of the vocabulary at position. It builds an Info from the fragment's
 * list entry, sends a caption collection request with state 1 when that Info is in the fragment's
 * deleteList and 2 otherwise, then picks the collection icon by the same membership check.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.ImageView

import lab.italkutalk.R
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.data.video.Info
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager

internal class PracticeSpellCollectClick(private val imgCollection:ImageView,
                                      private val handler: InitListHandler,
                                      private val position:Int,
                                      private val item:StudyVocabularyListRes.List,
                                      private val goalWordList:java.util.ArrayList<String>) : View.OnClickListener {

    override fun onClick(p0: View?) {
        // These values are read from handler.fragment.list at position, not from item.
        val vocabularyID = handler.fragment.list[position].vocabularyID
        val videoID = handler.fragment.list[position].videoID
        val vocabulary = handler.fragment.list[position].vocabulary
        val language = handler.fragment.list[position].language

        val info = Info(vocabularyID, videoID, vocabulary, language)

        var state = 2
        if (handler.fragment.isContainValue(handler.fragment.deleteList, info)) {
            state = 1
        }

        val videoCaptionCollectionReq =
            VideoCaptionCollectionReq(arrayOf(info), state)

        // The loading dialog is shown before the request is sent.
        DialogManager.getInstance().showLoading(handler.fragment.mActivity)
        DataManager.getInstance().doVideoCaptionCollection(videoCaptionCollectionReq)

        // deleteList is checked again after the request is sent, so the icon follows whatever the
        // list holds at that point.
        val colResource: Int = if (handler.fragment.isContainValue(handler.fragment.deleteList, info)) {
            R.drawable.voc_collection
        } else {
            R.drawable.voc_collection_before
        }

        imgCollection.setImageResource(colResource)
    }
}
