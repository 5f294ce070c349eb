/*
 * Reads the speech rate from preferences and has the fragment speak the collected word in its main
 * caption language.
 */
package lab.italkutalk.fragment.video

import android.view.View
import lab.italkutalk.data.video.VideoDetailRes
import lab.italkutalk.manager.DataManager

/**
 * Speaks the word being spelled at the user's speech rate.
 */
class CollectionSpellSpeakerClickListener(
    private val listener: CaptionCollectionListener,
    private val data: VideoDetailRes.CollectionList,
    private val goalWordList: ArrayList<String>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Without preferences the rate is 0.1, and a stored 0 is also raised to 0.1.
        var rate = DataManager.getInstance().sp?.speakRate ?: 0.1f
        if (rate == 0f) rate = 0.1f
        listener.fragment.speakText(listener.fragment.mainCaptionLanguage, data.vocabulary, rate)
    }
}
