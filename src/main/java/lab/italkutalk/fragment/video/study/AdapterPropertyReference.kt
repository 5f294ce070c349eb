/*
 * Wraps the adapter property of one PracticeVoiceFragment as a bound mutable property reference.
 * get and set cast the stored receiver back to the fragment and read or write its adapter, while
 * name, owner and signature describe that same property.
 */
package lab.italkutalk.fragment.video.study

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import lab.italkutalk.adapter.PracticeVoiceAdapter

 internal class AdapterPropertyReference(receiver: PracticeVoiceFragment) : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return (receiver as PracticeVoiceFragment).adapter
    }

    /**
     * A value that is not a PracticeVoiceAdapter fails the cast with ClassCastException, so the
     * field is left unchanged.
     */
    override fun set(value: Any?) {
        (receiver as PracticeVoiceFragment).adapter = value as PracticeVoiceAdapter
    }

    override val name: String get() {
        return "adapter"
    }

    override fun getOwner(): KDeclarationContainer {
        return  Reflection.getOrCreateKotlinClass(PracticeVoiceFragment::class.java)
    }

    override fun getSignature(): String {
        return "getAdapter()Llab/italkutalk/adapter/PracticeVoiceAdapter;"
    }
}
