/*
 * Gives every fragment a typed handle to its host activity and a helper for letting go of a view
 * tree. mActivity is set in onCreate, so subclasses can use it from then on.
 */
package lab.italkutalk.fragment.other

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AbsSpinner

import androidx.fragment.app.Fragment

import lab.italkutalk.activity.BaseActivity

abstract class BaseFragment() : Fragment() {
    lateinit var mActivity: BaseActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate. Throws ClassCastException if the host activity is not a
        // BaseActivity.
        mActivity = (activity as BaseActivity)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Works depth first. It clears each background's callback and visits the children before any
     * removeAllViews call. AbsListView and AbsSpinner keep their children because these adapter
     * views do not support removeAllViews.
     */
    fun unbindDrawables(view: View?) {
        if (view != null) {
            if (view.background != null) {
                view.background?.callback = null
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    unbindDrawables(view.getChildAt(i))
                }
                if (view !is AbsListView && view !is AbsSpinner)
                    view.removeAllViews()
            }
        }
    }
}
