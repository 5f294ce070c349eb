/*
 * When run, sends the text currently in tvSample to getTranslation and passes a
 * GoogleTranslationCallback built on this runnable, which later writes the result into
 * tvTranslation.
 */
package lab.italkutalk.fragment.video.study

import android.widget.TextView

import lab.italkutalk.tool.Method
import lab.italkutalk.tool.getTranslation

/**
 * google 翻譯例句(Runnable)
 */
internal class GoogleTranslationRunnable(
    internal val fragment: VocabularyListFragment,
    private val tvSample: TextView,
    internal val tvTranslation: TextView
) : Runnable {
    override fun run() {
        // Arguments follow the same order as in SampleClickListener, where the code from
        // translatedLanguage is named target and the code from language is named source.
        getTranslation(
            tvSample.text.toString(),
            fragment.mActivity,
            Method.getLanguageCode(Method.changeLanguageToServerList(fragment.translatedLanguage)),
            Method.getLanguageCode(fragment.language),
            GoogleTranslationCallback(this)
        )
    }
}
