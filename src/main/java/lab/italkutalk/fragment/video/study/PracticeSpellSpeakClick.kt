/*
 * Reads the word of this list item aloud in the fragment's language at the stored speech rate.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.manager.DataManager

internal class PracticeSpellSpeakClick(private val handler: InitListHandler,
                                 private val position:Int,
                                 private val item:StudyVocabularyListRes.List,
                                 private val goalWordList:java.util.ArrayList<String>) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A missing store or a stored rate of 0 both fall back to 0.1.
        var speed = DataManager.getInstance().sp?.speakRate ?: 0.1f
        if (speed == 0f) {
            speed = 0.1f
        }
        handler.fragment.speakText(handler.fragment.languageCode,item.vocabulary,speed)
    }
}
