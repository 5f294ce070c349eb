/*
 * Toggles whether the searched word is marked as collected. The flag lives in a shared
 * Ref.BooleanRef so the search and cancel listeners see the same value, and each tap also copies
 * it into the fragment. The icon swaps between the two collection drawables, and the source icon
 * beside the input box follows only when the selection equals the input text.
 */
package lab.italkutalk.fragment.video.study

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import kotlin.jvm.internal.Ref
import lab.italkutalk.R

internal class CollectionToggleClickListener(
    private val isCaptionCollection: Ref.BooleanRef,
    private val fragment: DictionaryFragment,
    private val originText: String,
    private val contentSelect: Ref.ObjectRef<String>,
    private val lastSearch: Ref.ObjectRef<String>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        isCaptionCollection.element = !isCaptionCollection.element
        fragment.isCaptionCollectionDialogSave = isCaptionCollection.element
        // A true flag shows the collected icon, and false shows the not-yet-collected one.
        val newId = if (isCaptionCollection.element) {
            R.drawable.voc_collection
        } else {
            R.drawable.voc_collection_before
        }
        fragment.img_collection.setImageDrawable(fragment.mActivity.getDrawable(newId))
        // Keep the source icon in sync when the selection is the word in the input box
        if (contentSelect.element == fragment.view!!.findViewById<EditText>(R.id.ed_input).text.toString()) {
            fragment.view!!.findViewById<ImageView>(R.id.img_collection_source)
                ?.setImageDrawable(fragment.mActivity.getDrawable(newId))
        }
    }
}
