package lab.italkutalk.fragment.video.study

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

import lab.italkutalk.R

class SelectionActionModeCallback : ActionMode.Callback {
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        val mi = mode?.menuInflater
        // Clearing first means only selection_action_menu is shown, on every prepare.
        menu?.clear()
        mi?.inflate(R.menu.selection_action_menu, menu)
        val menuTranslate = menu?.findItem(R.id.item_translate)
        // item_translate is hidden each time the menu is prepared.
        menuTranslate?.isVisible = false
        return true
    }
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        // Returning false reports every item click as not handled here.
        return false
    }

    override fun onCreateActionMode(p0: ActionMode?, p1: Menu?): Boolean {
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
    }
}
