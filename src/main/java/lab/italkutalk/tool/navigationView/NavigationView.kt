/*
 * Builds a row of equal-width icon buttons inside the inflated navigation layout and tracks which
 * one is selected. Each addItem call adds a NavigationViewItem whose id equals its position. Its
 * chosen and unchosen icons go into parallel lists at that same position. setPosition can
 * therefore restyle the old and new selection by index alone. A click passes the index to the
 * listener and then moves the selection.
 */
package lab.italkutalk.tool.navigationView

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import lab.italkutalk.R

class NavigationView : ConstraintLayout {
    private lateinit var view: View
    private lateinit var ll_btn: LinearLayout
    private lateinit var listener: NavigationListener

    /**
     * viewList, chooseList and notChooseList grow together in addItem, so index i in each list
     * refers to the same item.
     */
    private val viewList = ArrayList<NavigationViewItem>()
    private val chooseList = ArrayList<Int>()
    private val notChooseList = ArrayList<Int>()

    /**
     * Index of the selected item; it starts at 0, so the first item added is drawn selected.
     */
    private var currentItem = 0

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context, attrs)
    }


    private fun init(context: Context, attrs: AttributeSet?) {
        view = inflate(context, R.layout.navigation, this)
        ll_btn = view.findViewById(R.id.ll_btn)
        reset()
    }

    @SuppressLint("ResourceAsColor")
    private fun reset() {
        ll_btn.removeAllViews()
        viewList.clear()

        chooseList.clear()
        notChooseList.clear()

        currentItem = 0

    }

    fun addItem(@DrawableRes icon: Int, @DrawableRes iconChoose: Int) {

        val params =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

        val item = NavigationViewItem(context)

        params.weight = 1f
        params.gravity = Gravity.CENTER

        // The id doubles as the index into the three lists; for example, the third item added gets
        // id 2.
        item.id = viewList.size
        item.layoutParams = params
        item.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // listener is lateinit, so setNavigationListener must run before any click; the
                // listener receives the new index before the visuals change.
                listener.onItemChange(item.id)
                setPosition(item.id)
            }

        })

        if (item.id == currentItem) {
            item.setIcon(iconChoose)
            // The selected item uses 16 px of vertical padding against 24 for the others, leaving
            // its icon more room.
            item.setPadding(0, 16, 0, 16)
        } else {
            item.setIcon(icon)
            item.setPadding(0, 24, 0, 24)
        }

        chooseList.add(iconChoose)
        notChooseList.add(icon)

        ll_btn.addView(item)
        viewList.add(item)
    }

    fun setPosition(position: Int) {
        // The old selection is restyled first; if position equals currentItem, the same view is
        // reset and then reselected, so it ends selected. A position outside the added items
        // throws from the list lookup.
        viewList[currentItem].setPadding(0, 24, 0, 24)
        viewList[currentItem].setIcon(notChooseList[currentItem])
        viewList[position].setPadding(0, 16, 0, 16)
        viewList[position].setIcon(chooseList[position])

        currentItem = position
    }

    fun getCurrent(): Int {
        return currentItem
    }

    fun setNotify(position: Int, count: Int) {
        // position indexes viewList directly, so items must be added before their badge is set.
        viewList[position].setNotifyCount(count)
    }

    public interface NavigationListener {
        public fun onItemChange(position: Int)
    }

    fun setNavigationListener(l: NavigationListener) {
        listener = l
    }
}
