/*
 * Writes the total-rank text it is handed into the tv_total_rank view of the runnable's fragment,
 * and throws if that fragment has no view.
 */
package lab.italkutalk.fragment.more

import android.widget.TextView

import lab.italkutalk.R

internal class LocalDataTotalRankCallback(private val outer: LocalDataUpdateRunnable) : (String) -> Unit {
    override fun invoke(it: String) {
        outer.fragment.view!!.findViewById<TextView>(R.id.tv_total_rank)?.text = it
    }
}
