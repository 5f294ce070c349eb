/*
 * Reads the shown selection aloud in the main caption language at the stored speaking rate.
 */
package lab.italkutalk.activity

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref
import lab.italkutalk.manager.DataManager

class YouTubeDictionarySpeakListener(
    private val tvSelect: TextView,
    private val outer: CaptionDictionaryLongClickListener,
    private val isChineseSimple: Boolean,
    private val simpleText: String,
    private val originText: String,
    private val contentSelect: Ref.ObjectRef<String>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Both a missing preference and a stored 0.0 become 0.1, so speakText never gets a zero
        // rate.
        var speakRate = DataManager.getInstance().sp?.speakRate ?: 0.1F
        if (speakRate == 0.0F)
            speakRate = 0.1F
        outer.activity.speakText(outer.activity.mainCaptionLanguage, tvSelect.text.toString(), speakRate)
    }
}
