/*
 * Handles the delete key for one answer box in the spell test. A press on a box that holds text
 * clears that box. A press on an empty box asks the fragment to look backward, starting from the
 * id just below this box. The callback then stores the index it is given as nowEditPosition and
 * focuses that child row of clEditText.
 */
package lab.italkutalk.fragment.video

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import java.util.SortedMap

class SpellTestKeyListener(
    private val editText: EditText,
    private val symbolIndexMap: SortedMap<Int, String>,
    private val clEditText: ConstraintLayout,
    private val fragment: VideoTestFragment
) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only ACTION_DOWN is acted on, so one key press clears or moves once instead of twice.
        if (keyCode == KeyEvent.KEYCODE_DEL && event?.action == KeyEvent.ACTION_DOWN) {
            if (editText.text.isNotEmpty()) {
                editText.setText("")
            } else {
                fragment.getLastFocusEditTextID(
                    editText.id - 1,
                    symbolIndexMap,
                    fragment.captionList[fragment.position].content
                ) {
                    fragment.nowEditPosition = it
                    val ll = clEditText.getChildAt(it) as? LinearLayout
                    ll?.requestFocus()
                }
            }
        }
        // Returning false leaves the event unconsumed, so it is still passed on after this handler
        // runs.
        return false
    }
}
