/*
 * Exposes the myInfo property of a given PartnerInfoFragment as a mutable property reference. get
 * and set read and write that property on the fragment passed in as receiver, while owner, name
 * and signature describe it for reflection.
 */
package lab.italkutalk.fragment.partner

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import lab.italkutalk.data.partner.PartnerDetailRes

internal class MyInfoReference(fragment: PartnerInfoFragment) :
    MutablePropertyReference0(fragment) {
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(PartnerInfoFragment::class.java)
    }

    override val name: String
        get() = "myInfo"

    override fun getSignature(): String {
        return "getMyInfo()Llab/italkutalk/data/partner/PartnerDetailRes\$User;"
    }

    override fun get(): Any? {
        return (receiver as PartnerInfoFragment).myInfo
    }

    /**
     * A null or any value other than a PartnerDetailRes.User fails this cast before the fragment
     * is changed.
     */
    override fun set(value: Any?) {
        (receiver as PartnerInfoFragment).myInfo = value as PartnerDetailRes.User
    }
}
