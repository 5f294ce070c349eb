/*
 * Moves to the next spelling box once a character is typed, and scrolls the grid so that box is
 * visible.
 */
package lab.italkutalk.fragment.video.study

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView

import java.util.SortedMap

import lab.italkutalk.data.study.StudyVocabularyListRes

internal class VocabularySpellTextWatcher(
    private val editText: EditText,
    private val symbolIndexMap: SortedMap<Int, String>,
    private val glGroup: GridLayout, private val scrollView: ScrollView,
    private val initList: VocabularyListListener,
    private val item: StudyVocabularyListRes.List, private val goalWordList: ArrayList<String>
) : TextWatcher {
  override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    // Clearing a box does nothing here; backward moves are handled by the key listener. The
    // fragment looks for the next box from id plus one, skipping symbol positions through
    // symbolIndexMap, and gives the grid index to the callback.
    if ((p0 ?: "").isNotEmpty()) {
      initList.fragment.getNextFocusEditTextID(
          editText.id + 1, symbolIndexMap, item.vocabulary
      ) {
        (glGroup.getChildAt(it) as? LinearLayout)?.also { child ->
          val scrollPointY = child.top
          // Scrolls to the child's top within the grid, so the focused box is brought into view
          // before it takes focus.
          scrollView.smoothScrollTo(0, scrollPointY)
          child.requestFocus()
        }
      }
    }
  }

  override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

  }

  override fun afterTextChanged(p0: Editable?) {

  }
}
