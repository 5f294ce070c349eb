/*
 * Sets both given views to GONE whenever the view this listener is attached to is clicked.
 */
package lab.italkutalk.fragment.video.study

import android.view.View

class HideViewsClickListener(
    private val view: View,
    private val boxView: View
) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.visibility = View.GONE
        boxView.visibility = View.GONE
    }
}
