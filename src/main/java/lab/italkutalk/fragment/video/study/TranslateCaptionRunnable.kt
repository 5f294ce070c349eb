/*
 * Translates a caption using the fragment's input and output language codes and writes the result
 * into tv_google. The view lookup is null-safe, so a callback that arrives after the fragment's
 * view is gone changes nothing.
 */
package lab.italkutalk.fragment.video.study

import android.widget.TextView

import lab.italkutalk.R
import lab.italkutalk.tool.getTranslation

class TranslateCaptionRunnable(val fragment: DictionaryFragment, val caption: String) : Runnable {
    override fun run() {
        getTranslation(caption, fragment.mActivity, fragment.outputLanguageCode, fragment.inputLanguageCode) { translation ->
            val tv_google = fragment.view?.findViewById<TextView>(R.id.tv_google)
            tv_google?.text = translation.translatedText
        }
    }
}
