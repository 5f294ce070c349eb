/*
 * Speaks the selected text aloud in the fragment's input language at the saved speaking rate.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref
import lab.italkutalk.manager.DataManager

internal class SpeakSelectedClickListener(
    private val tvSelect: TextView,
    private val fragment: DictionaryFragment,
    private val originText: String,
    private val contentSelect: Ref.ObjectRef<String>,
    private val lastSearch: Ref.ObjectRef<String>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // A missing preference store or a stored rate of 0 falls back to 0.1, so speech never gets
        // a zero rate.
        var speakRate = DataManager.getInstance().sp?.speakRate ?: 0.1f
        if (speakRate == 0f)
            speakRate = 0.1f
        val language = fragment.inputLanguageCode
        fragment.speakText(language, tvSelect.text.toString(), speakRate)
    }
}
