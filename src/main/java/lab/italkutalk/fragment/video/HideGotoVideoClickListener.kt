/*
 * Click handler that sets both supplied views to GONE and ignores the clicked view.
 */
package lab.italkutalk.fragment.video

import android.view.View

internal class HideGotoVideoClickListener(
    private val view: View,
    private val clGotoVideo: View
) : View.OnClickListener {
    override fun onClick(v: View?) {
        view. visibility = View.GONE
        clGotoVideo. visibility = View.GONE
    }
}
