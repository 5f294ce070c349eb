/*
 * Moves focus forward through the spelling grid as letters are typed. Each non-empty change asks
 * the fragment for the next cell after this one, scrolls the scroll view to that cell's top and
 * focuses it.
 */
package lab.italkutalk.fragment.video.study

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView

import java.util.ArrayList
import java.util.SortedMap

import lab.italkutalk.data.study.StudyVocabularyListRes

/**
 * Auto focus
 */
class SpellTextWatcher(
    private val editText: EditText,
    private val symbolIndexMap: SortedMap<Int, String>,
    private val gl_group: GridLayout,
    private val scrollView: ScrollView,
    private val handler: PracticeTextSpellHandler,
    private val item: StudyVocabularyListRes.List,
    private val position: Int,
    private val goalWordList: ArrayList<String>
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val text = s ?: ""
        // An empty result, such as after a deletion, leaves focus where it is; moving back is
        // handled by DeleteKeyListener on the Delete key.
        if (text.isNotEmpty()) {
            handler.fragment.getNextFocusEditTextID(editText.id + 1, symbolIndexMap, item.vocabulary) {
                val ll_child = gl_group.getChildAt(it) as? LinearLayout
                // Scrolling happens before focusing, so the new cell is brought into view even
                // when the grid is taller than the scroll view.
                if (ll_child != null) {
                    // scroll 到 聚焦物件所在的位置
                    scrollView.smoothScrollTo(0, ll_child.top)
                }
                ll_child?.requestFocus()
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
