/*
 * Binds to one MoreFragment and presents its weekRanking property as a mutable property reference,
 * with get and set going to that fragment and owner, name and signature describing the property.
 */
package lab.italkutalk.fragment.more

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection

import lab.italkutalk.database.WeekRanking

internal class WeekRankingRef3(fragment: MoreFragment) : MutablePropertyReference0(fragment) {

    override fun getOwner() = Reflection.getOrCreateKotlinClass(MoreFragment::class.java)

    override val name get() = "weekRanking"

    override fun getSignature() = "getWeekRanking()Llab/italkutalk/database/WeekRanking;"

    override fun get() = (receiver as MoreFragment).weekRanking

    /**
     * The cast accepts null or a WeekRanking, and anything else throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as MoreFragment).weekRanking = value as WeekRanking?
    }
}
