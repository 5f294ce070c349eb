/*
 * Caps the scroll view around the spelling grid to three rows when the word needs more than three
 * rows of numLimit boxes. It reads the first grid child's height, so it has to run after the grid
 * has been laid out.
 */
package lab.italkutalk.fragment.video.study

import android.widget.GridLayout
import android.widget.ScrollView

import androidx.constraintlayout.widget.ConstraintLayout

import lab.italkutalk.data.study.StudyVocabularyListRes

internal class PracticeSpellLayoutRunnable(private val numLimit: Int, private val scrollView:ScrollView,
                                   private val glGroup:GridLayout, private val handler: InitListHandler,
                                   private val position:Int,
                                   private val item:StudyVocabularyListRes.List,
                                   private val goalWordList:java.util.ArrayList<String>) : Runnable {

    override fun run() {
        // For example, with numLimit 8 a 25-character word exceeds 24, and a first row 40 px high
        // gives a 120 px scroll view.
        if (item.vocabulary.length > numLimit * 3) {
            val params = scrollView.layoutParams as? ConstraintLayout.LayoutParams

            if (params != null) {
                val row = glGroup.getChildAt(0)
                params.height = row.height * 3
            }

            scrollView.layoutParams = params
        }
    }
}
