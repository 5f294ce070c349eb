/*
 * Supplies the text-selection action mode for the caption dictionary, swapping the system items
 * for the app's selection menu with its translate item hidden.
 */
package lab.italkutalk.activity

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import lab.italkutalk.R

class YouTubeDictionaryActionModeCallback : ActionMode.Callback {
    /**
     * Returns false, so no item click is marked as handled here.
     */
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        return false
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        val menuInflater = mode?.menuInflater
        // Clearing first drops the default selection items, so only the inflated menu shows.
        menu?.clear()
        menuInflater?.inflate(R.menu.selection_action_menu, menu)
        menu?.findItem(R.id.item_translate)?.isVisible = false
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {

    }
}
