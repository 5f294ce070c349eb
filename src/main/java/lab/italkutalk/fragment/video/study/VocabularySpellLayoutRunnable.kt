/*
 * Limits the spelling grid's scroll area to three rows for long words.
 */
package lab.italkutalk.fragment.video.study

import android.widget.GridLayout
import android.widget.ScrollView

import androidx.constraintlayout.widget.ConstraintLayout

import lab.italkutalk.data.study.StudyVocabularyListRes

internal class VocabularySpellLayoutRunnable(
    private val numLimit: Int, private val scrollView: ScrollView, private val glGroup: GridLayout,
    private val initList: VocabularyListListener,
    private val item: StudyVocabularyListRes.List, private val goalWordList: ArrayList<String>
) : Runnable {
  override fun run() {
    // Example: with numLimit 8, a 25-letter word exceeds 24 and the height becomes three times the
    // first cell's height. This must run after layout, because before layout the cell height is 0.
    if (item.vocabulary.length > numLimit * 3) {
      scrollView.layoutParams = (scrollView.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
        height = glGroup.getChildAt(0).height * 3
      }
    }
  }
}
