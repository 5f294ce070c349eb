/*
 * Exposes MoreFragment.weekRanking, bound to one fragment, as a mutable property reference: owner,
 * name and signature describe the property, and get and set read and write it on that receiver.
 */
package lab.italkutalk.fragment.more

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection

import lab.italkutalk.database.WeekRanking

internal class WeekRankingRef1(fragment: MoreFragment) : MutablePropertyReference0(fragment) {

    override fun getOwner() = Reflection.getOrCreateKotlinClass(MoreFragment::class.java)

    override val name get() = "weekRanking"

    override fun getSignature() = "getWeekRanking()Llab/italkutalk/database/WeekRanking;"

    override fun get() = (receiver as MoreFragment).weekRanking

    /**
     * A value that is neither null nor a WeekRanking fails the cast with ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as MoreFragment).weekRanking = value as WeekRanking?
    }
}
