/*
 * Gives the dialog row at fragment.sort a gray background; if no child exists at that index,
 * nothing changes.
 */
package lab.italkutalk.fragment.video.study

import android.widget.ListView
import lab.italkutalk.R

internal class PracticeVoiceSortHighlight(private val it: ListView, private val owner: PracticeVoiceSortClick) : Runnable {
    override fun run() {
        val view = it.getChildAt(owner.fragment.sort)
        view?.setBackgroundResource(R.color.gray_light)
    }
}
