/*
 * Writes the week-rank text it is handed into the tv_week_rank view of the runnable's fragment,
 * and throws if that fragment has no view.
 */
package lab.italkutalk.fragment.more

import android.widget.TextView

import lab.italkutalk.R

internal class LocalDataWeekRankCallback(private val outer: LocalDataUpdateRunnable) : (String) -> Unit {
    override fun invoke(it: String) {
        outer.fragment.view!!.findViewById<TextView>(R.id.tv_week_rank)?.text = it
    }
}
