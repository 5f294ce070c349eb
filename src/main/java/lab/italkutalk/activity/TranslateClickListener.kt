/*
 * Machine-translates the current contents of the caption field and writes the result into the
 * translation field.
 */
package lab.italkutalk.activity

import android.view.View
import android.widget.EditText
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.getTranslation

class TranslateClickListener(
    private val edCaption: EditText,
    private val edTranslation: EditText,
    private val activity: YouTubeActivity,
    private val hasSameLanguage: Boolean,
    private val translation: String,
    private val caption: String
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The target language is chosen in this order: the activity's translatedLanguage if it is
        // non-zero, then subCaptionLanguage if it is set, then the app's saved language. A saved
        // language containing zh maps to zh-tw, and en is used when nothing is stored.
        val iso =
            if (activity.translatedLanguage != 0)
                Method.getTranslationISO(
                    Method.reverseServerListToLanguage(activity.translatedLanguage)
                )
            else {
                if (activity.subCaptionLanguage.isEmpty())
                    DataManager.getInstance().sp?.language?.let {
                        if (it.contains("zh")) "zh-tw" else it
                    } ?: "en"
                else
                    activity.subCaptionLanguage
            }
        // The translation runs on a new background thread with mainCaptionLanguage as the source.
        // The result is written back through runOnUiThread because views must be changed on the
        // main thread.
        Thread {
            getTranslation(
                edCaption.text.toString(),
                activity,
                iso,
                activity.mainCaptionLanguage
            ) {
                activity.runOnUiThread {
                    edTranslation.setText(it.translatedText)
                }
            }
        }.start()
    }
}
