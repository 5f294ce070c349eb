/*
 * Speaks the current word aloud in the fragment's language at the user's saved speech rate.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

import java.util.ArrayList

import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.manager.DataManager

/**
 * 播放單字發音
 */
internal class SpeakClickListener(
    private val handler: PracticeTextSpellHandler,
    private val item: StudyVocabularyListRes.List,
    private val position: Int,
    private val goalWordList: ArrayList<String>
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A missing preference store and a stored rate of exactly 0 both fall back to 0.1, so
        // speakText never receives a zero rate.
        var rate = DataManager.getInstance().sp?.speakRate ?: 0.1f
        if (rate == 0.0f) {
            rate = 0.1f
        }
        handler.fragment.speakText(handler.fragment.languageCode, item.vocabulary, rate)
    }
}
