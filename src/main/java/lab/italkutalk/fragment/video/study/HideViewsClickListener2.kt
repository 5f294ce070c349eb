/*
 * Sets the given view and clGotoVideo to GONE on any click, whichever view was clicked.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

class HideViewsClickListener2(
    private val view: View,
    private val clGotoVideo: View
) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.visibility = View.GONE
        clGotoVideo.visibility = View.GONE
    }
}
