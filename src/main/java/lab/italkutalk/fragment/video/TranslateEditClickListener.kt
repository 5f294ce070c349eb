/*
 * On click, the target language is chosen, the current caption editor text is translated on a
 * worker thread, and the result is written into the translation editor.
 */
package lab.italkutalk.fragment.video

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.getTranslation

internal class TranslateEditClickListener(
    private val ed_caption: EditText,
    private val ed_translation: EditText,
    private val fragment: YouTubeSpeechFragment,
    private val hasSameLanguage: Boolean,
    private val translation:String,
    private val caption:String
) : View.OnClickListener {

  override fun onClick(view: View?) {

    // The precedence is the same as for caption selection: a non-zero translatedLanguage, then
    // subCaptionLanguage, then the saved language, with any "zh" value becoming "zh-tw" and a
    // missing one giving "en".
    val languageISO = if (fragment.translatedLanguage != 0) {
      val language = Method.reverseServerListToLanguage(fragment.translatedLanguage)
      Method.getTranslationISO(language)
    } else {
      if (fragment.subCaptionLanguage.isEmpty()) {
        val language = DataManager.getInstance().sp?.language
        language?.let { if (it.contains("zh")) "zh-tw" else it } ?: "en"

      } else {
        fragment.subCaptionLanguage
      }
    }

    Thread(Runnable {
      // The caption text is read when the thread runs, not at the moment of the click.
      getTranslation(ed_caption.text.toString(), fragment.mActivity as AppCompatActivity, languageISO, fragment.language) {
        // The EditText is updated only on the UI thread, through runOnUiThread.
        fragment.mActivity.runOnUiThread {
          ed_translation.setText(it.translatedText)
        }
      }
    }).start()

  }

}
