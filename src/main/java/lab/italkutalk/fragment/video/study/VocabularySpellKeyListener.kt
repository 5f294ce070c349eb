/*
 * Moves focus back to the previous letter box when backspace is pressed in an empty spelling box.
 */
package lab.italkutalk.fragment.video.study

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout

import java.util.SortedMap

import lab.italkutalk.data.study.StudyVocabularyListRes

internal class VocabularySpellKeyListener(
    private val editText: EditText, private val symbolIndexMap: SortedMap<Int, String>,
    private val glGroup: GridLayout,
    private val initList: VocabularyListListener,
    private val item: StudyVocabularyListRes.List, private val goalWordList: ArrayList<String>
) : View.OnKeyListener {
  override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
    // Acts only on key-down of delete while the box is already empty. The fragment searches from
    // id minus one, using symbolIndexMap and the vocabulary, and the callback focuses that grid
    // child. Returning false lets the key event continue normally.
    if (keyCode == KeyEvent.KEYCODE_DEL && event?.action == KeyEvent.ACTION_DOWN && editText.text.toString().isEmpty()) {
      initList.fragment.getLastFocusEditTextID(
          editText.id - 1, symbolIndexMap, item.vocabulary
      ) {
        (glGroup.getChildAt(it) as? LinearLayout)?.requestFocus()
      }
    }
    return false
  }
}
