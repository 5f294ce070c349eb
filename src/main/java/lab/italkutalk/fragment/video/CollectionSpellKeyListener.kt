/*
 * Handles the delete key in one letter cell of the spelling grid. A filled cell is cleared; an
 * empty one asks the fragment for an earlier cell and focuses that grid child.
 */
package lab.italkutalk.fragment.video

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import java.util.SortedMap
import lab.italkutalk.data.video.VideoDetailRes

/**
 * Delete clears the current letter cell; delete on an empty cell moves focus back.
 */
class CollectionSpellKeyListener(
    private val editText: EditText,
    private val symbolIndexMap: SortedMap<Int, String>,
    private val glGroup: GridLayout,
    private val listener: CaptionCollectionListener,
    private val data: VideoDetailRes.CollectionList,
    private val goalWordList: ArrayList<String>
) : View.OnKeyListener {
    /**
     * Acts only on the key-down of delete, so one press is not handled twice. Returning false lets
     * the EditText process the key as well.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL && event?.action == KeyEvent.ACTION_DOWN) {
            if (editText.text.isNotEmpty()) {
                editText.setText("")
            } else if (editText.id > 0) {
                listener.fragment.getLastFocusEditTextID(editText.id - 1, symbolIndexMap, data.vocabulary) {
                    (glGroup.getChildAt(it) as? LinearLayout)?.requestFocus()
                }
            }
        }
        return false
    }
}
