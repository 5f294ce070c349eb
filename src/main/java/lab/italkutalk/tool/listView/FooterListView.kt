package lab.italkutalk.tool.listView

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import lab.italkutalk.R

/**
 * ListView that asks its listener for more rows when the user scrolls to the last row. A footer
 * shows progress until stopLoadMore.
 */
open class FooterListView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    interface IXListViewListener {
        fun onLoadMore()
    }

    private var loadMoreListener: IXListViewListener? = null
    private val footer: View = View.inflate(context, R.layout.header, null)
    private var isLoadingMore = false
    var showFooter = true

    init {
        // ListView draws header rows only through an adapter: this empty one shows a screen's
        // header (the video comment box) until the screen sets its own adapter.
        adapter = ArrayAdapter<Any>(context, 0)
        footer.findViewById<TextView>(R.id.tv_text).setText(R.string.list_loading)
        setRowHeight(footer, 0)
        addFooterView(footer, null, false)
        setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisiblePosition >= count - 1
                    && count > headerViewsCount + footerViewsCount && !isLoadingMore) {
                    isLoadingMore = true
                    if (showFooter) setRowHeight(footer, ViewGroup.LayoutParams.WRAP_CONTENT)
                    loadMoreListener?.onLoadMore()
                }
            }

            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {}
        })
    }

    fun setXListViewListener(listener: IXListViewListener) {
        loadMoreListener = listener
    }

    // Header and footer rows are not items: a tap on them does not reach the item listener.
    override fun performItemClick(view: View?, position: Int, id: Long) =
        position >= headerViewsCount && position < count - footerViewsCount && super.performItemClick(view, position, id)

    fun stopLoadMore() {
        isLoadingMore = false
        setRowHeight(footer, 0)
    }

    protected fun setRowHeight(row: View, height: Int) {
        row.layoutParams = (row.layoutParams ?: AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)).also { it.height = height }
    }
}
