/*
 * Empties the mood text field on click, leaving any open dialog in place.
 */
package lab.italkutalk.fragment.more

import android.view.View
import android.widget.EditText

internal class ClearMoodClickListener(private val edMood: EditText) : View.OnClickListener {
    override fun onClick(p0: View?) {
        edMood.setText("")
    }
}
