/*
 * A ListView with a fixed, unselectable header holding a text line and a hidden progress bar,
 * which also reports height changes to a listener.
 */
package lab.italkutalk.tool

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ListView
import android.widget.TextView
import lab.italkutalk.R

public class SizeChangeListView : ListView {
    constructor(context: Context) : super(context) {
        tv_text = headView.findViewById<View>(R.id.tv_text) as TextView
        // Property initializers run before this body, so headView is already inflated here.
        val progressBar = headView.findViewById<View>(com.pierfrancescosoffritti.androidyoutubeplayer.chromecast.chromecastsender.R.id.progressBar);
        progressBar.visibility = View.GONE
        // The null data and false flag make the header a non-selectable row with no data item.
        addHeaderView(headView, null, false)

    }


    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        tv_text = headView.findViewById<View>(R.id.tv_text) as TextView
        val progressBar = headView.findViewById<View>(com.pierfrancescosoffritti.androidyoutubeplayer.chromecast.chromecastsender.R.id.progressBar);
        progressBar.visibility = View.GONE
        addHeaderView(headView, null, false)
    }

    private val headView: View = View.inflate(context, R.layout.header, null)
    private val tv_text: TextView
    private var resizeListener: OnSizeChangeListener? = null

    fun setOnResizeListener(l: OnSizeChangeListener) {
        resizeListener = l
    }

    /**
     * Reports the old height minus the new height, with the flag always true; a shrink from 1000
     * to 600 passes 400 and a growth passes a negative value.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (resizeListener != null) {
            resizeListener!!.stateChange(true, oldh - h)
        }
    }

    interface OnSizeChangeListener {
        fun stateChange(state_flage: Boolean, size: Int)
    }

    fun setText(text: String) {
        tv_text.setText(text)
    }
}
