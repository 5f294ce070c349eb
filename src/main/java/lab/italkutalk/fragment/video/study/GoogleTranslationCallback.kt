/*
 * Receives a finished translation and shows its translated text in the runnable's tvTranslation,
 * switching to the activity's UI thread first.
 */
package lab.italkutalk.fragment.video.study

import com.google.cloud.translate.Translation

/**
 * Google翻譯例句的Callback
 */
internal class GoogleTranslationCallback(
    private val runnable: GoogleTranslationRunnable
) : Function1<Translation, Unit> {
    override fun invoke(p1: Translation) {
        runnable.fragment.mActivity.runOnUiThread { runnable.tvTranslation.text = p1.translatedText }
    }

}
