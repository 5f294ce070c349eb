/*
 * Toggles a vocabulary entry's saved state. On click it builds an Info from the fragment's list
 * entry at position, sends a collection request through DataManager behind a loading dialog, and
 * swaps the icon. Whether the Info is in the fragment's deleteList decides both the request type
 * and the icon.
 */
package lab.italkutalk.fragment.video.study

import android.app.Activity
import android.view.View
import android.widget.ImageView

import java.util.ArrayList

import lab.italkutalk.R
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.data.video.Info
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager

/**
 * 按下收藏時送出收藏請求並更新圖示
 */
internal class CollectionClickListener(
    private val img_collection: ImageView,
    private val handler: PracticeTextSpellHandler,
    private val item: StudyVocabularyListRes.List,
    private val position: Int,
    private val goalWordList: ArrayList<String>
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // These fields are read from the fragment's list at position, not from item, so the list
        // must still hold this entry at that index.
        val vocabularyID = (handler.fragment.list[position] as StudyVocabularyListRes.List).vocabularyID
        val videoID = (handler.fragment.list[position] as StudyVocabularyListRes.List).videoID
        val vocabulary =
            (handler.fragment.list[position] as StudyVocabularyListRes.List).vocabulary
        val language = (handler.fragment.list[position] as StudyVocabularyListRes.List).language
        val info = Info(vocabularyID, videoID, vocabulary, language)
        // 1收藏 2移除
        val type: Int = if (handler.fragment.isContainValue(handler.fragment.deleteList, info)) 1 else 2
        val req = VideoCaptionCollectionReq(arrayOf(info), type)
        DialogManager.getInstance().showLoading(handler.fragment.mActivity as Activity)
        DataManager.getInstance().doVideoCaptionCollection(req)

        // The same deleteList check runs again right after the request is sent. Being in the list
        // shows voc_collection; otherwise the icon is voc_collection_before.
        val drawableID: Int = if (handler.fragment.isContainValue(handler.fragment.deleteList, info)) {
            R.drawable.voc_collection
        } else {
            R.drawable.voc_collection_before
        }
        img_collection.setImageResource(drawableID)
    }
}
