/*
 * Shows the result of a finished in-app payment, using the plan length and the start and end times
 * passed in its arguments, and offers two ways to leave. The arguments are read once the view
 * exists. The scheme and date labels are filled from them. Two click handlers either close the
 * host activity with a success result or replace this screen with the order tabs.
 */
package lab.italkutalk.fragment.more.pay

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.util.Calendar

import lab.italkutalk.R
import lab.italkutalk.fragment.other.BaseFragment
import lab.italkutalk.fragment.other.PayOrderTabFragment
import lab.italkutalk.helper.format
import lab.italkutalk.tool.Method

class PayFinishFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pay_finish, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With no arguments bundle this block is skipped and both labels keep their layout text.
        // Missing keys read as 0, so a missing Duration shows the free label and missing times
        // show the epoch date.
        arguments?.apply {
            val duration = getInt("Duration")
            val startTime = getLong("StartTime")
            val endTime = getLong("EndTime")
            val sCalendar = Calendar.getInstance()
            val eCalendar = Calendar.getInstance()
            sCalendar.timeInMillis = startTime
            eCalendar.timeInMillis = endTime

            // A duration of 0 is shown as free, and any other value goes into the month string;
            // for example, 3 gives the scheme label followed by that template formatted with 3.
            if (duration == 0) requireView().findViewById<TextView>(R.id.tv_scheme).text = getString(R.string.pay_your_member_scheme) + getString(R.string.pay_free)
            else requireView().findViewById<TextView>(R.id.tv_scheme).text = getString(R.string.pay_your_member_scheme) + String.format(getString(R.string.unit_month_int), duration)
            requireView().findViewById<TextView>(R.id.tv_duration).text = sCalendar.format("yyyy / MM / dd") + " - " + eCalendar.format("yyyy / MM / dd")
        }

        requireView().findViewById<TextView>(R.id.tv_video).setOnClickListener {
            // The host activity is given RESULT_OK before it finishes, so the screen that started
            // it can tell the payment went through.
            mActivity.setResult(Activity.RESULT_OK)
            mActivity.finish()
        }
        requireView().findViewById<TextView>(R.id.tv_record).setOnClickListener {
            // The pop comes first so this finish screen leaves the back stack, and Back from the
            // order tabs does not return here.
            Method.popBack(mActivity as AppCompatActivity)
            Method.switchTo(mActivity as AppCompatActivity, PayOrderTabFragment())
        }
    }
}
