/*
 * Moves focus back to an earlier letter cell when Delete is pressed in an empty cell of the
 * spelling grid.
 */
package lab.italkutalk.fragment.video.study

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout

import java.util.ArrayList
import java.util.SortedMap

import lab.italkutalk.data.study.StudyVocabularyListRes

// 刪除鍵於空白欄位時，聚焦到前一個欄位
internal class DeleteKeyListener(
    private val editText: EditText,
    private val symbolIndexMap: SortedMap<Int, String>,
    private val gl_group: GridLayout,
    private val handler: PracticeTextSpellHandler,
    private val item: StudyVocabularyListRes.List,
    private val position: Int,
    private val goalWordList: ArrayList<String>
) : View.OnKeyListener {

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only key-down is handled, so the matching key-up does not move focus a second time. A
        // non-empty cell keeps focus so that the key deletes its own character.
        if (keyCode == KeyEvent.KEYCODE_DEL && event?.action == KeyEvent.ACTION_DOWN &&
            editText.text.toString().isEmpty()) {
            handler.fragment.getLastFocusEditTextID(editText.id - 1, symbolIndexMap, item.vocabulary) {
                val ll_child = gl_group.getChildAt(it) as? LinearLayout
                ll_child?.requestFocus()
            }
        }
        // Returning false leaves the event unconsumed, so the EditText still handles the key
        // itself.
        return false
    }
}
