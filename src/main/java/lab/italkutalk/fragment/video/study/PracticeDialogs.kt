package lab.italkutalk.fragment.video.study

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import androidx.annotation.StringRes

/**
 * Answer of the practice settings dialogs: ok with the chosen position, or cancel.
 */
interface MyDialogListener {
    fun ok(position: Int)
    fun cancel()
}

/**
 * Lists the translation languages over the settings dialog with the current one checked; picking
 * one closes both dialogs and hands its position to the listener.
 */
fun showTranslationLanguagePickerDialog(dialog: Dialog?, listener: MyDialogListener, languages: List<String>, selected: Int) {
    val context = dialog?.context ?: return
    AlertDialog.Builder(context)
        .setSingleChoiceItems(languages.toTypedArray(), selected) { picker, which ->
            picker.dismiss()
            dialog.dismiss()
            listener.ok(which)
        }
        .setNegativeButton(android.R.string.cancel) { _, _ -> listener.cancel() }
        .show()
}

/**
 * Opens the speech rate dialog of the practice screen; it saves the rate itself on confirm.
 */
fun showSpeedSelectorDialog(context: Context, fragment: PracticeTextFragment, listener: MyDialogListener?) {
    PracticeTextSettingsClick(fragment).onClick(null)
}

/**
 * Asks before resetting the practice progress; ok(0) confirms.
 */
fun showResetProgressDialog(context: Context, @StringRes title: Int, @StringRes message: Int, listener: MyDialogListener) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { _, _ -> listener.ok(0) }
        .setNegativeButton(android.R.string.cancel) { _, _ -> listener.cancel() }
        .show()
}
