/*
 * Adds pull-to-refresh to a list. A header row at position 0 starts at zero height and grows as
 * the user drags down from the top. Lifting the finger once the header reaches refreshDistance
 * switches the header to its loading look and calls onRefresh. Every touch event is still passed
 * to the superclass, so normal scrolling keeps working. The refreshing state lasts until
 * stopAnimating collapses the header.
 */
package lab.italkutalk.tool.listView

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import lab.italkutalk.R

/**
 * FooterListView with a pull-to-refresh header at position 0: pulling the top of the list down
 * far enough calls onRefresh; stopAnimating ends both refresh and load-more.
 */
class XListView(context: Context, attrs: AttributeSet?) : FooterListView(context, attrs) {

    interface IXListViewListener : FooterListView.IXListViewListener {
        fun onRefresh()
    }

    private var refreshListener: IXListViewListener? = null
    private val header: View = View.inflate(context, R.layout.header, null)
    private val headerText: TextView = header.findViewById(R.id.tv_text)
    private val headerProgress: View = header.findViewById(R.id.progressBar)
    /**
     * 60 dp in pixels. At density 2.0 this is 120 px, which takes a 240 px drag because the drag
     * is halved.
     */
    private val refreshDistance = (60 * resources.displayMetrics.density).toInt()
    private var pullStartY = 0f
    /**
     * Header height reached by the last MOVE. The release check on UP reads it.
     */
    private var pulled = 0
    private var isRefreshing = false

    init {
        setRowHeight(header, 0)
        addHeaderView(header, null, false)
    }

    fun setXListViewListener(listener: IXListViewListener) {
        refreshListener = listener
        super.setXListViewListener(listener)
    }

    fun setPullLoadEnable(enable: Boolean) {
        showFooter = enable
    }

    fun stopAnimating() {
        isRefreshing = false
        pulled = 0
        setRowHeight(header, 0)
        stopLoadMore()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> pullStartY = ev.y
            // While refreshing, or when the top row is not showing, the start point follows the
            // finger. A pull begun mid-list therefore counts only from where the top came into
            // view.
            MotionEvent.ACTION_MOVE -> if (isRefreshing || firstVisiblePosition != 0) {
                pullStartY = ev.y
            } else {
                // Half the finger travel, clamped at zero. For example, a 300 px drag gives a 150
                // px header, and dragging up gives 0.
                pulled = ((ev.y - pullStartY) / 2).toInt().coerceAtLeast(0)
                headerProgress.visibility = View.GONE
                headerText.setText(if (pulled >= refreshDistance) R.string.list_release_refresh else R.string.list_pull_refresh)
                setRowHeight(header, pulled)
            }
            // CANCEL is handled like UP, so an interrupted drag still refreshes or collapses
            // instead of leaving the header half open.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (!isRefreshing && pulled >= refreshDistance) {
                isRefreshing = true
                headerProgress.visibility = View.VISIBLE
                headerText.setText(R.string.list_loading)
                setRowHeight(header, ViewGroup.LayoutParams.WRAP_CONTENT)
                refreshListener?.onRefresh()
            } else if (!isRefreshing) {
                pulled = 0
                setRowHeight(header, 0)
            }
        }
        return super.onTouchEvent(ev)
    }
}
