/*
 * Click handler that empties the EditText passed at construction; the clicked view itself is
 * ignored.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.EditText

internal class ClearTranslatedListener(
        private val edTranslated: EditText
) : View.OnClickListener {
    override fun onClick(v: View?) {
        edTranslated.setText("")
    }
}
