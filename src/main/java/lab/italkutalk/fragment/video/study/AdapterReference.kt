/*
 * Exposes PracticeTextFragment's adapter property as a bound, mutable Kotlin property reference.
 * Its get and set go straight to the fragment passed in as receiver, while name, owner and
 * signature describe the property for reflection.
 */
package lab.italkutalk.fragment.video.study

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import lab.italkutalk.adapter.PracticeTextAdapter

// Adapter Reference
internal class AdapterReference(fragment: PracticeTextFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? {
        return (this.receiver as PracticeTextFragment).adapter
    }

    /**
     * The cast fails for any value that is not a PracticeTextAdapter, null included.
     */
    override fun set(value: Any?) {
        (this.receiver as PracticeTextFragment).adapter = value as PracticeTextAdapter
    }

    override val name: String get() {
        return "adapter"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(PracticeTextFragment::class.java)
    }

    override fun getSignature(): String {
        return "getAdapter()Llab/italkutalk/adapter/PracticeTextAdapter;"
    }
}
