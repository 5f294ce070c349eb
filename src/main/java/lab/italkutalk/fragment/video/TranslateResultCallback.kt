/*
 * Receives a finished Translation and posts a TranslateResultRunnable to the UI thread, because
 * the result is written into a TextView.
 */
package lab.italkutalk.fragment.video

import com.facebook.react.bridge.UiThreadUtil
import com.google.cloud.translate.Translation

class TranslateResultCallback(val outer : TranslateLambda) : (com.google.cloud.translate.Translation) -> Unit{
    override fun invoke(it1: Translation) {
        UiThreadUtil.runOnUiThread(TranslateResultRunnable(this, it1))
    }
}
