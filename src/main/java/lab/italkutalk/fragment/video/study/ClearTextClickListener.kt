/*
 * Empties the given EditText when tapped; the edit dialog attaches it to the delete icon beside
 * the translation field.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.EditText

class ClearTextClickListener(private val edTranslated: EditText) : View.OnClickListener {
    override fun onClick(v: View) {
        edTranslated.setText("")
    }
}
