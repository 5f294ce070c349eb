/*
 * Binds to one MoreFragment and presents its totalRanking property as a mutable property
 * reference, with get and set going to that fragment and owner, name and signature describing the
 * property.
 */
package lab.italkutalk.fragment.more

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection

import lab.italkutalk.database.TotalRanking

internal class TotalRankingRef3(fragment: MoreFragment) : MutablePropertyReference0(fragment) {

    override fun getOwner() = Reflection.getOrCreateKotlinClass(MoreFragment::class.java)

    override val name get() = "totalRanking"

    override fun getSignature() = "getTotalRanking()Llab/italkutalk/database/TotalRanking;"

    override fun get() = (receiver as MoreFragment).totalRanking

    /**
     * The cast accepts null or a TotalRanking, and anything else throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as MoreFragment).totalRanking = value as TotalRanking?
    }
}
