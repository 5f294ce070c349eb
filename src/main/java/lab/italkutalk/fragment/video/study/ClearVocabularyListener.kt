/*
 * Click handler that sets the bound vocabulary EditText to an empty string on each click.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.EditText

internal class ClearVocabularyListener(
        private val edVoc: EditText
) : View.OnClickListener {
    override fun onClick(v: View?) {
        edVoc.setText("")
    }
}
