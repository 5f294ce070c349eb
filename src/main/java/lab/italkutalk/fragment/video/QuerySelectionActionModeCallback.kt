/*
 * Text selection callback that swaps the default selection menu for selection_action_menu, with
 * its translate item hidden.
 */
package lab.italkutalk.fragment.video

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import lab.italkutalk.R

class QuerySelectionActionModeCallback() : ActionMode.Callback {
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // Replace the default selection menu and hide its translate item
        val inflater = mode?.menuInflater
        menu?.clear()
        inflater?.inflate(R.menu.selection_action_menu, menu)
        menu?.findItem(R.id.item_translate)?.isVisible = false
        // Returning true tells the framework the menu was changed.
        return true
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        // Returning false means no item click is handled here.
        return false
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // Returning true lets the action mode start.
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {

    }

}
