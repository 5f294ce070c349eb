/*
 * Grows the scroll view to show three grid rows when the word needs more than three rows of
 * numLimit cells.
 */
package lab.italkutalk.fragment.video.study

import android.widget.GridLayout
import android.widget.ScrollView

import androidx.constraintlayout.widget.ConstraintLayout

import lab.italkutalk.data.study.StudyVocabularyListRes

/**
 * 單字多行時、長度自動拉長
 */
internal class ScrollHeightRunnable(
    private val numLimit: Int,
    private val scrollView: ScrollView,
    private val gl_group: GridLayout,
    private val handler: PracticeTextSpellHandler,
    private val item: StudyVocabularyListRes.List,
    private val position: Int,
    private val goalWordList: ArrayList<String>
) : Runnable {

    override fun run() {
        // For example, with numLimit 8 and a 30-letter word, 30 > 24, so the height becomes three
        // times the first cell's height.
        if (item.vocabulary.length > numLimit * 3) {
            val params = scrollView.layoutParams as? ConstraintLayout.LayoutParams
            params?.height = gl_group.getChildAt(0).height * 3
            scrollView.layoutParams = params
        }
    }
}
