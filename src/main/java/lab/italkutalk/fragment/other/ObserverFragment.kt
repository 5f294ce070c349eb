/*
 * A base for fragments that receive DataManager notifications through update. They are registered
 * from activity creation and on each resume, and removed on stop.
 */
package lab.italkutalk.fragment.other

import android.os.Bundle

import java.util.Observer

import lab.italkutalk.manager.DataManager

abstract class ObserverFragment : BaseFragment(), Observer {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        DataManager.getInstance().addObserver(this@ObserverFragment)
    }

    override fun onResume() {
        super.onResume()
        // This re-registers the fragment after onStop, since onActivityCreated does not run again
        // when the fragment comes back.
        DataManager.getInstance().addObserver(this@ObserverFragment)
    }

    override fun onStop() {
        super.onStop()
        DataManager.getInstance().deleteObserver(this@ObserverFragment)
    }
}
