/*
 * Click listener that empties the vocabulary input field it is given.
 */
package lab.italkutalk.fragment.video

import android.view.View
import android.widget.EditText

internal class ClearVocabularyListener(private val edVoc: EditText) : View.OnClickListener {
    override fun onClick(v: View?) {
        edVoc.setText("")
    }

}
