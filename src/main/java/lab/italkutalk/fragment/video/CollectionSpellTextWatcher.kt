/*
 * After a letter is typed into a cell, asks the fragment for a following cell starting from this
 * EditText's id plus one. It then scrolls the ScrollView to that grid child and focuses it.
 */
package lab.italkutalk.fragment.video

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.SortedMap
import lab.italkutalk.data.video.VideoDetailRes

/**
 * Moves focus to the next letter cell of the collected-word spelling dialog once a letter is typed.
 */
class CollectionSpellTextWatcher(
    private val editText: EditText,
    private val symbolIndexMap: SortedMap<Int, String>,
    private val glGroup: GridLayout,
    private val scrollView: ScrollView,
    private val listener: CaptionCollectionListener,
    private val data: VideoDetailRes.CollectionList,
    private val goalWordList: ArrayList<String>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Only non-empty text advances, so clearing a cell with delete leaves focus where it is.
        if ((s ?: "").isNotEmpty()) {
            listener.fragment.getNextFocusEditTextID(editText.id + 1, symbolIndexMap, data.vocabulary) {
                val ll = glGroup.getChildAt(it) as? LinearLayout
                // Scrolling comes before focusing so the next cell is in view. A child that is not
                // a LinearLayout is skipped entirely.
                ll?.let { scrollView.smoothScrollTo(0, ll.top) }
                ll?.requestFocus()
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {}
}
