/*
 * Opens the in-app payment flow by forwarding the AdCount, TotalCount and Mode extras from the
 * launching intent into a PayFragment, then steers the back button according to which payment
 * fragment is on top.
 */
package lab.italkutalk.activity

import android.os.Bundle

import com.bumptech.glide.manager.SupportRequestManagerFragment

import lab.italkutalk.R
import lab.italkutalk.fragment.more.pay.PayFinishFragment
import lab.italkutalk.fragment.more.pay.PayFragment
import lab.italkutalk.fragment.more.pay.PayOrderFragment
import lab.italkutalk.fragment.other.PayOrderTabFragment
import lab.italkutalk.tool.Method

class InAppPayActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_in_app_pay)

        val getExtras = intent.extras
        var adCount = -1
        var totalCount = 0
        var mode = 0
        // Without any extras adCount stays -1; with extras but a missing key, getInt returns 0.
        getExtras?.let {
            adCount = it.getInt("AdCount")
            totalCount = it.getInt("TotalCount")
            mode = it.getInt("Mode")
        }
        Method.switchTo(this, PayFragment(), Bundle().also {
            it.putInt("AdCount", adCount)
            it.putInt("TotalCount", totalCount)
            it.putInt("Mode", mode)
        })
    }

    override fun onBackPressed() {
        Method.hideKeyBoard(this)
        val fm = supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            val st = fm.fragments[fm.fragments.size - 1]
            // Glide may add its own SupportRequestManagerFragment last, so in that case the
            // fragment before it is treated as the visible page.
            val st2 = if (st is SupportRequestManagerFragment) fm.fragments[fm.fragments.size - 2] else fm.fragments[fm.fragments.size - 1]
            if (st2 is PayFragment) {
                // PayFragment decides through isLeave whether back closes the activity; otherwise
                // back does nothing.
                if (st2.isLeave())
                    finish()
            } else if (st2 is PayFinishFragment) {
                // Back is ignored on the finish page.
            } else if (st2 is PayOrderFragment || st2 is PayOrderTabFragment) {
                // Order pages pop one back-stack entry; any other fragment finishes the activity.
                super.onBackPressed()
            } else finish()
        } else super.onBackPressed()
    }

}
