/*
 * Advances focus through the spelling grid as letters are typed. Each change that leaves text in a
 * box asks the fragment for the next focusable box after this one, skipping symbol positions, then
 * scrolls it into view and focuses it.
 */
package lab.italkutalk.fragment.video.study

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView

import lab.italkutalk.data.study.StudyVocabularyListRes

internal class PracticeSpellTextWatcher(private val editText:EditText,
                               private val symbolIndexMap: java.util.SortedMap<Int, String>,
                               private val glGroup:GridLayout,
                               private val scrollView:ScrollView,
                               private val handler: InitListHandler,
                               private val position:Int,
                               private val item:StudyVocabularyListRes.List,
                               private val goalWordList:java.util.ArrayList<String>
) : TextWatcher {

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        // Clearing a box leaves the text empty, so deleting never moves focus forward.
        if ((p0 ?: "").isNotEmpty()) {
            // The box id plus one is the starting grid position, and the callback's argument is
            // used as the child index in glGroup.
            handler.fragment.getNextFocusEditTextID(editText.id + 1, symbolIndexMap, item.vocabulary) {
                val nextFocusEditText =
                    glGroup.getChildAt(it) as? LinearLayout
                nextFocusEditText?.let {
                    // Scrolling to the child's top puts the next box at the top of the visible
                    // area before it takes focus.
                    scrollView.smoothScrollTo(0, nextFocusEditText.top)
                }
                nextFocusEditText?.requestFocus()
            }
        }
    }

    override fun afterTextChanged(p0: Editable?) { }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }
}
