/*
 * Click handler that sets both supplied views to GONE, so neither takes layout space afterwards.
 */
package lab.italkutalk.fragment.video

import android.view.View

internal class DismissGotoVideoClickListener(
    private val view: View,
    private val clGotoVideo: View
) : View.OnClickListener {
    override fun onClick(v: View?) {
        view. visibility = View.GONE
        clGotoVideo. visibility = View.GONE
    }
}
