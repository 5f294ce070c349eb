/*
 * Makes the attachment panel visible. PanelToggleClickListener schedules it 100 ms after hiding
 * the keyboard, and requireView throws if the fragment's view is gone by then.
 */
package lab.italkutalk.fragment.chat.chatRoom

import android.view.View
import android.widget.LinearLayout

import lab.italkutalk.R

internal class ShowPanelRunnable(private val listener: PanelToggleClickListener) : Runnable {

    override fun run() {
        val pl = listener.fragment.requireView().findViewById<LinearLayout>(R.id.panelLayout)
        pl.visibility = View.VISIBLE
    }
}
