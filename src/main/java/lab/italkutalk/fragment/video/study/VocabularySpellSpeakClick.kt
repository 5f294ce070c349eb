/*
 * Plays the vocabulary word through the fragment's speech call, using the stored speaking rate.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

import java.util.ArrayList

import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.manager.DataManager

internal class VocabularySpellSpeakClick(
    private val initList: VocabularyListListener,
    private val item: StudyVocabularyListRes.List, private val goalWordList: ArrayList<String>
) : View.OnClickListener {
  override fun onClick(v: View?) {
    var speakRate = DataManager.instance.sp?.speakRate ?: 0.1f
    // A missing or zero stored rate falls back to 0.1, so speech is never requested at rate zero.
    if (speakRate == 0.0f) {
      speakRate = 0.1f
    }
    initList.fragment.speakText(
        initList.fragment.languageCode, item.vocabulary, speakRate
    )
  }
}
