/*
 * Controls the text-selection action bar. Each time the bar is prepared, it replaces the system
 * menu with the app's selection menu and hides its translate item. Because item clicks return
 * false, menu taps are left to default handling.
 */
package lab.italkutalk.fragment.video.study

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import lab.italkutalk.R

class SelectionActionModeCallback : android.view.ActionMode.Callback {
    override fun onActionItemClicked(mode: android.view.ActionMode?, item: MenuItem?): Boolean {
        return false
    }

    override fun onCreateActionMode(mode: android.view.ActionMode?, menu: Menu?): Boolean {
        return true
    }

    /**
     * The menu is cleared before inflating so that repeated prepare calls do not stack duplicate
     * items.
     */
    override fun onPrepareActionMode(mode: android.view.ActionMode?, menu: Menu?): Boolean {
        val menuInflater: MenuInflater? = mode?.menuInflater
        menu?.clear()
        menuInflater?.inflate(R.menu.selection_action_menu, menu)
        menu?.findItem(R.id.item_translate)?.isVisible = false
        return true
    }

    override fun onDestroyActionMode(mode: android.view.ActionMode?) {
    }
}
