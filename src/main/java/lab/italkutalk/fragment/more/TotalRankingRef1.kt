/*
 * Exposes MoreFragment.totalRanking, bound to one fragment, as a mutable property reference:
 * owner, name and signature describe the property, and get and set read and write it on that
 * receiver.
 */
package lab.italkutalk.fragment.more

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection

import lab.italkutalk.database.TotalRanking

internal class TotalRankingRef1(fragment: MoreFragment) : MutablePropertyReference0(fragment) {

    override fun getOwner() = Reflection.getOrCreateKotlinClass(MoreFragment::class.java)

    override val name get() = "totalRanking"

    override fun getSignature() = "getTotalRanking()Llab/italkutalk/database/TotalRanking;"

    override fun get() = (receiver as MoreFragment).totalRanking

    /**
     * A value that is neither null nor a TotalRanking fails the cast with ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as MoreFragment).totalRanking = value as TotalRanking?
    }
}
