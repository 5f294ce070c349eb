/*
 * On click, hides the transit button and makes the result and tv_google text views visible,
 * revealing the translation area.
 */
package lab.italkutalk.fragment.video

import android.view.View
import android.widget.Button
import android.widget.TextView

internal class TransitButtonClickListener(private val btn_transit: Button,
                                          private val tv_result: TextView,
                                          private val tv_google: TextView) : View.OnClickListener {
    override fun onClick(view: View?) {
        btn_transit.visibility = View.GONE
        tv_result.visibility = View.VISIBLE
        tv_google.visibility = View.VISIBLE
    }
}
