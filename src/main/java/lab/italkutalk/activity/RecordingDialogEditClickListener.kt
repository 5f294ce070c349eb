/*
 * Opens the user edit dialog for a caption and its translation, with the no-caption text taken out
 * of the translation.
 */
package lab.italkutalk.activity

import android.view.View

import lab.italkutalk.R

internal class RecordingDialogEditClickListener(private val caption: String, private val translation: String, private val activity: YouTubeActivity, private val position: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        var mTranslation = translation
        val isShowKeyboard = (activity.mainCaptionLanguage == activity.subCaptionLanguage)
        // Every copy of the text is removed, so a translation made only of that text becomes
        // empty.
        mTranslation = mTranslation.replace(activity.getString(R.string.no_caption), "")
        activity.showUserEditDialog(caption, mTranslation, isShowKeyboard)
    }
}
