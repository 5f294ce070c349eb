/*
 * Reads the TextView's current text aloud through the fragment in the fragment's language. The
 * speak rate comes from stored preferences.
 */
package lab.italkutalk.fragment.video

import android.view.View
import android.widget.TextView

import kotlin.jvm.internal.Ref

import lab.italkutalk.manager.DataManager

internal class SpeakClickListener(private val tvSelect: TextView, private val fragment: YouTubeSpeechFragment, private val simpleText: String, private val originText: String, private val contentSelect: Ref.ObjectRef<String>) : View.OnClickListener {
    override fun onClick(v: View) {
        // A missing preference object or rate falls back to 0.1, and a stored 0.0 is also raised
        // to 0.1, so zero is never passed.
        var speakrate = DataManager.getInstance().sp?.speakRate ?: 0.1f
        if (speakrate == 0.0f) speakrate = 0.1f
        fragment.speakText(fragment.language, tvSelect.text.toString(), speakrate)
    }
}
