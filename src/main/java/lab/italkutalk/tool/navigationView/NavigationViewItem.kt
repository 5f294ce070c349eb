/*
 * Inflates one navigation button holding an icon image and a notification badge. setIcon loads a
 * drawable resource into the image, and setNotifyCount decides whether the badge is visible and
 * what text it shows.
 */
package lab.italkutalk.tool.navigationView

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import lab.italkutalk.R

class NavigationViewItem : ConstraintLayout {
    private lateinit var view: View
    private lateinit var tv_notify: TextView
    private lateinit var img_icon: ImageView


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
        view = inflate(context, R.layout.navigation_item, this)
        tv_notify = view.findViewById(R.id.tv_notify)
        img_icon = view.findViewById(R.id.img_icon)
    }

    fun setIcon(scr: Int) {
        // scr is a drawable resource id; passing null as the theme resolves the drawable without
        // applying any theme.
        img_icon.setImageDrawable(resources.getDrawable(scr, null))
    }

    @SuppressLint("SetTextI18n")
    fun setNotifyCount(count: Int) {
        // The badge is visible only for positive counts, so zero hides it.
        tv_notify.visibility = if (count > 0) View.VISIBLE else View.GONE

        // Counts above a single digit are shown as "N"
        if (count < 0 || 9 < count) {
            // For example, 12 shows "N" while 7 shows "7"; negative values also get "N", though
            // the line above keeps their badge hidden.
            tv_notify.text = "N"
        } else {
            tv_notify.text = count.toString()
        }
    }
}
