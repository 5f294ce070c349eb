/*
 * When run, asks getTranslation to translate the selected text into targetLanguage, passing the
 * fragment's activity and language. The result goes to a TranslateResultCallback, which later
 * writes it into tvResult.
 */
package lab.italkutalk.fragment.video

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import lab.italkutalk.tool.getTranslation

class TranslateLambda(private val contentSelect: String
                      , val tvResult : TextView
                      , private val fragment: VideoTestFragment
                      , private val targetLanguage : String)
    : Runnable {
    override fun run() {
        // mActivity must be an AppCompatActivity, or this cast throws before any request is made.
        getTranslation(contentSelect
                , fragment.mActivity as AppCompatActivity
                , targetLanguage
                , fragment.language
                , TranslateResultCallback(this))
    }
}
