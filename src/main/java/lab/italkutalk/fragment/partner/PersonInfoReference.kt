/*
 * Wraps one PartnerInfoFragment as a mutable property reference to its personInfo. Code holding
 * this object can read and write that property on the bound fragment through get and set.
 */
package lab.italkutalk.fragment.partner

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import lab.italkutalk.data.partner.PartnerDetailRes

/* synthetic class */
internal class PersonInfoReference(fragment: PartnerInfoFragment) : MutablePropertyReference0(fragment) {

    override val name: String
        get() = "personInfo"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(PartnerInfoFragment::class.java)
    }

    override fun getSignature(): String {
        return "getPersonInfo()Llab/italkutalk/data/partner/PartnerDetailRes\$Person;"
    }

    override fun get(): Any? {
        return (receiver as PartnerInfoFragment).personInfo
    }

    /**
     * The value is cast to PartnerDetailRes.Person, so any other value, null included, makes the
     * cast throw.
     */
    override fun set(value: Any?) {
        (receiver as PartnerInfoFragment).personInfo = value as PartnerDetailRes.Person
    }
}
