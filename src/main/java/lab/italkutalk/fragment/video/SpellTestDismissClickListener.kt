/*
 * Click handler whose only action is calling dismissAll on the shared DialogManager instance.
 */
package lab.italkutalk.fragment.video

import android.view.View
import lab.italkutalk.manager.DialogManager

object SpellTestDismissClickListener: View.OnClickListener {
    override fun onClick(p0: View?) {
        DialogManager.getInstance().dismissAll()
    }
}
