/*
 * A bottom-sheet dialog base with the same typed mActivity handle and DataManager observer wiring.
 * It registers when the activity is created and again on each start, and unregisters on stop, so
 * subclasses get notifications only between start and stop. update does nothing here, and
 * subclasses override it.
 */
package lab.italkutalk.fragment.other

import android.os.Bundle

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.util.Observable
import java.util.Observer

import lab.italkutalk.activity.BaseActivity
import lab.italkutalk.manager.DataManager

abstract class BottomSheetFragment : BottomSheetDialogFragment(), Observer {
    lateinit var mActivity: BaseActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        mActivity = (activity as BaseActivity)
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        DataManager.getInstance().addObserver(this)
    }

    override fun onStart() {
        super.onStart()
        // After a stop this is the only place that registers the sheet again, since
        // onActivityCreated does not run a second time.
        DataManager.getInstance().addObserver(this)
    }

    override fun onStop() {
        super.onStop()
        DataManager.getInstance().deleteObserver(this)
    }

    override fun update(o: Observable?, arg: Any?) {

    }
}
