/*
 * Lets callers switch off swipe paging: when isPagingEnabled is false, both touch hooks return
 * false, so the pager neither intercepts nor consumes touches and its children still receive them.
 */
package lab.italkutalk.tool

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class CustomViewPager : ViewPager {

    // true if we can scroll, false if we cannot scroll
    var isPagingEnabled = true
        set(enabled) {
            field = enabled
        }

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return isPagingEnabled && super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return isPagingEnabled && super.onInterceptTouchEvent(event)
    }
}
