/*
 * Wraps the totalRanking property of a single MoreFragment as a mutable property reference,
 * reporting its owner class, name and getter signature and reading or writing it through the bound
 * receiver.
 */
package lab.italkutalk.fragment.more

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection

import lab.italkutalk.database.TotalRanking

internal class TotalRankingRef2(fragment: MoreFragment) : MutablePropertyReference0(fragment) {

    override fun getOwner() = Reflection.getOrCreateKotlinClass(MoreFragment::class.java)

    override val name get() = "totalRanking"

    override fun getSignature() = "getTotalRanking()Llab/italkutalk/database/TotalRanking;"

    override fun get() = (receiver as MoreFragment).totalRanking

    /**
     * A non-null value of any type other than TotalRanking makes the cast throw
     * ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as MoreFragment).totalRanking = value as TotalRanking?
    }
}
