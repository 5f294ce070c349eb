/*
 * Action-mode callback for text selection. It replaces the menu with the app's selection menu and
 * hides its translate item. Menu item clicks are left unhandled.
 */
package lab.italkutalk.fragment.video

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import lab.italkutalk.R

class SelectionActionModeCallback : ActionMode.Callback {

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = true

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        val inflater = mode?.menuInflater
        // Clearing first removes the existing entries, so preparing again does not add duplicates.
        menu?.clear()

        // Inflate our menu from a resource file
        inflater?.inflate(R.menu.selection_action_menu, menu)

        // Hide the translate entry
        val item = menu?.findItem(R.id.item_translate)
        item?.isVisible = false
        return true
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
    }

}
