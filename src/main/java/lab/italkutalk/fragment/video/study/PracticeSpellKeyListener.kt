/*
 * Moves focus back through the spelling grid when delete is pressed in an empty box. The fragment
 * works out the previous focusable box from this box's id minus one, skipping symbol positions
 * known from symbolIndexMap, and the callback focuses that grid child.
 */
package lab.italkutalk.fragment.video.study

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout

import lab.italkutalk.data.study.StudyVocabularyListRes

internal class PracticeSpellKeyListener(private val editText:EditText,
                               private val symbolIndexMap: java.util.SortedMap<Int, String>,
                               private val glGroup:GridLayout,
                               private val handler: InitListHandler,
                               private val position:Int,
                               private val item:StudyVocabularyListRes.List,
                               private val goalWordList:java.util.ArrayList<String>) : View.OnKeyListener {

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // A box with text handles delete itself. Only key down matches, so one press moves focus
        // back once.
        if (keyCode == KeyEvent.KEYCODE_DEL && event?.action == KeyEvent.ACTION_DOWN && editText.text.toString().isEmpty()) {
            // The callback's argument is used as a child index of glGroup, so box ids are taken as
            // grid positions.
            handler.fragment.getLastFocusEditTextID(editText.id - 1, symbolIndexMap, item.vocabulary) {
                val nextFocusEditText =
                    glGroup.getChildAt(it) as? LinearLayout
                nextFocusEditText?.requestFocus()
            }
        }
        // Returning false lets the EditText still handle the key itself.
        return false
    }
}
