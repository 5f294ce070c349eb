/*
 * Writes the received string into the total-rank text view of the fragment reached through the
 * outer runnable.
 */
package lab.italkutalk.fragment.more

import android.widget.TextView

import lab.italkutalk.R

internal class TotalRankTextCallback(private val outer: UserInfoUpdateRunnable) : (String) -> Unit {
    override fun invoke(it: String) {
        // view!! throws if the fragment has no view, while a missing text view is skipped.
        outer.fragment.view!!.findViewById<TextView>(R.id.tv_total_rank)?.text = it
    }
}
