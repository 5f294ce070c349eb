/*
 * Toggles the collected state of a sample sentence when it is tapped. It asks the fragment whether
 * the sentence is already collected, sends a collect or cancel request through DataManager, and
 * switches the heart icon at once without waiting for the request's result. On collecting, it also
 * starts a translation whose SampleTranslationCallback adds the sentence to the fragment's lists.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.data.video.Info
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.ZhConverterUtil
import lab.italkutalk.tool.getTranslation

/**
 * 例句的點擊收藏
 */
internal class SampleClickListener(
    internal val fragment: VocabularyListFragment,
    private val tvSample: TextView,
    internal val videoID: String,
    private val imgCollectionSample: ImageView,
    internal val videoUrl: String
) : View.OnClickListener {
    override fun onClick(v: View) {
        var sample = tvSample.text.toString()

        // For language 1 the text is converted to traditional script first, so the lookup, the
        // request and the later list entry all use the converted text.
        if (fragment.language == 1) {
            sample = ZhConverterUtil.toTraditional(sample)
        }

        // type is true when the fragment reports the sentence as collected, and captionID from the
        // same lookup identifies it in the request.
        val (type, captionID) = fragment.isSampleCollection(sample)
        val info = Info(captionID, videoID, sample, fragment.language)

        // 已收藏就取消收藏，否則就收藏
        val cancel = if (type) 2 else 1
        val req = VideoCaptionCollectionReq(arrayOf(info), cancel)

        DataManager.getInstance().doVideoCaptionCollection(req)


        // 收藏的愛心變色
        val heart = if (cancel == 1) R.drawable.voc_collection else R.drawable.voc_collection_before

        imgCollectionSample.setImageResource(heart)

        // 加入收藏就抓點的單字翻譯
        if (cancel == 1) {

            val source = Method.getLanguageCode(fragment.language)

            val target = Method.getLanguageCode(Method.changeLanguageToServerList(fragment.translatedLanguage))

            // captionID and the converted sample are passed on, so the callback builds its list
            // entry under the same ID and text that were sent.
            getTranslation(sample, fragment.mActivity, target, source, SampleTranslationCallback(this, captionID, sample))
        }
    }

}
