/*
 * When the translation dialog is cancelled, saves the current selection's collection flag on the
 * fragment through setCollection.
 */
package lab.italkutalk.fragment.video.study

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

internal class TranslationDialogCancelListener(
    private val isCaptionCollection: Ref.BooleanRef,
    private val fragment: DictionaryFragment,
    private val originText: String,
    private val contentSelect: Ref.ObjectRef<String>,
    private val lastSearch: Ref.ObjectRef<String>
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        fragment.setCollection(contentSelect.element, isCaptionCollection.element)
    }
}
