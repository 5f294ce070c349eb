/*
 * Moves the learner forward through the spell-test answer boxes as they type. Whenever one box's
 * text becomes non-empty, it asks the fragment to look ahead, starting from the id just above this
 * box. The callback stores the index it is given as nowEditPosition, scrolls svTest to the top of
 * that row and focuses it.
 */
package lab.italkutalk.fragment.video

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import java.util.SortedMap

class SpellTestTextWatcher(
    private val editText: EditText,
    private val symbolIndexMap: SortedMap<Int, String>,
    private val clEditText: ConstraintLayout,
    private val svTest: ScrollView,
    private val fragment: VideoTestFragment
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Clearing a box gives empty text and leaves focus where it is, so only entering a
        // character moves focus forward.
        if ((s ?: "").isNotEmpty()) {
            fragment.getNextFocusEditTextID(editText.id + 1, symbolIndexMap, fragment.captionList[fragment.position].content) {
                fragment.nowEditPosition = it
                // The safe cast leaves ll null for a missing or non-LinearLayout child, and then
                // neither the scroll nor the focus change happens.
                val ll = clEditText.getChildAt(it) as? LinearLayout
                ll?.let {
                    svTest.smoothScrollTo(0, ll.top)
                }
                ll?.requestFocus()
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {}

}
