/*
 * Runs on the UI thread to show a translation. It calls alphaAnimation(false) on the tvResult of
 * the originating TranslateLambda, then sets that view's text to the translated text.
 */
package lab.italkutalk.fragment.video

import com.google.cloud.translate.Translation
import lab.italkutalk.helper.alphaAnimation

class TranslateResultRunnable(private val outer : TranslateResultCallback
                              , private val it1: Translation) : Runnable{
    override fun run() {
        outer.outer.tvResult.alphaAnimation(false)
        outer.outer.tvResult.text = it1.translatedText
    }
}
