/*
 * Click listener that empties the translation input field it is given.
 */
package lab.italkutalk.fragment.video

import android.view.View
import android.widget.EditText

internal class ClearTranslationListener(private val edTranslated: EditText) : View.OnClickListener {
    override fun onClick(v: View?) {
        edTranslated.setText("")
    }

}
