/*
 * Toggles whether a caption sentence is in the collection when its icon is clicked. The sample is
 * converted to Traditional form when the language index is 1. The fragment is then asked whether
 * the sample is already collected. The listener sends status 2 if it is and status 1 if not, swaps
 * the icon, updates the fragment's vocabulary list and refreshes the collection adapter.
 */
package lab.italkutalk.fragment.video

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import lab.italkutalk.R
import lab.italkutalk.data.video.Info
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.ZhConverterUtil
import lab.italkutalk.tool.getTranslation

@SuppressLint("SetTextI18n", "NotifyDataSetChanged")
internal class SampleClickListener(
    private val fragment: YouTubeCaptionCollectionListFragment,
    private val sampleView: TextView,
    private val translationView: TextView,
    private val videoId: String,
    private val collectionImage: ImageView
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val cationIndex = Method.getLanguageIndex(fragment.mainCaptionLanguage)
        var sample = sampleView.text.toString()
        val translation = translationView.text.toString()
        if (cationIndex == 1) {
            sample = ZhConverterUtil.toTraditional(sample)
        }
        val alreadyCollection = fragment.isSampleCollection(sample)
        // The video ID is only sent when it matches the fragment's current video; otherwise an
        // empty ID is sent.
        val infoVideoId = if (videoId == fragment.videoID) {
            videoId
        } else {
            ""
        }
        val info =
            Info(alreadyCollection.second, infoVideoId, sample, cationIndex)
        val collectionStatus: Int
        if (alreadyCollection.first) {
            collectionStatus = 2
        } else {
            collectionStatus = 1
        }
        val videoCaptionCollectionReq =
            VideoCaptionCollectionReq(arrayOf(info), collectionStatus)
        DataManager.getInstance().doVideoCaptionCollection(videoCaptionCollectionReq)
        collectionImage.setImageResource(
            if (collectionStatus == 1) R.drawable.voc_collection else R.drawable.voc_collection_before
        )
        // For status 1 the list update waits for the translation callback. There, the detected
        // source language, not the caption language, decides whether the sample is converted to
        // Traditional again. Status 2 updates the list at once.
        if (collectionStatus == 1) {
            getTranslation(
                sample,
                fragment.mActivity as AppCompatActivity,
                Method.getTranslationISO(fragment.translatedLanguageLocal),
                Method.getLanguageCode(cationIndex)
            ) {
                val languageCode = Method.getTranslationCode(it.sourceLanguage)
                val sourceLanguageIndex = Method.changeLanguageToServerList(languageCode)
                if (sourceLanguageIndex == 1) {
                    sample = ZhConverterUtil.toTraditional(sample)
                }
                fragment.setVocabularyList(sample, translation, 1)
            }
        } else {
            fragment.setVocabularyList(sample, translation, 2)
        }
        // If the translation callback runs later, this refresh comes before the item added there.
        fragment.collectionAdapter.notifyDataSetChanged()
    }

}
