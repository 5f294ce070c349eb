/*
 * Opens the system-language dialog, fills its grid with the entries of the language_list string
 * array, and routes item clicks to LanguageItemClickListener.
 */
package lab.italkutalk.fragment.more

import android.view.View
import android.widget.GridView

import lab.italkutalk.R
import lab.italkutalk.adapter.SystemLanguageAdapter
import lab.italkutalk.manager.DialogManager

internal class LanguageButtonClickListener(val fragment: MoreFragment) : View.OnClickListener {
    override fun onClick(p0: View?) {
        val customView = DialogManager.getInstance().showCustom(fragment.mActivity!!, R.layout.dialog_system_language)
        // showCustom may return null, and then the dialog gets no grid adapter or click handling.
        customView?.also {
            val gridView = it.findViewById<GridView>(R.id.gridview)
            val languageAdapter = SystemLanguageAdapter(fragment.mActivity!!, fragment.resources.getStringArray(R.array.language_list))
            gridView.adapter = languageAdapter
            // Passing this lets the item listener reach the fragment through the public fragment
            // property.
            gridView.setOnItemClickListener(LanguageItemClickListener(this))
        }
    }
}
