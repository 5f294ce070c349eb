/*
 * Handles a pick in the language grid by closing the dialog, showing a loading indicator and
 * calling tryFireBaseGetToken with a callback that carries the picked position.
 */
package lab.italkutalk.fragment.more

import android.view.View
import android.widget.AdapterView

import lab.italkutalk.helper.tryFireBaseGetToken
import lab.italkutalk.manager.DialogManager

internal class LanguageItemClickListener(private val outer: LanguageButtonClickListener) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        DialogManager.getInstance().cancelDialog()
        DialogManager.getInstance().showLoading(outer.fragment.mActivity!!)
        // The grid position is forwarded unchanged, and LanguageTokenCallback maps it to a
        // language code.
        tryFireBaseGetToken(LanguageTokenCallback(position))
    }
}
