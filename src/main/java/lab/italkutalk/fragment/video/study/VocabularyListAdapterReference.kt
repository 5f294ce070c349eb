/*
 * Exposes the fragment's adapter property as a bound mutable property reference, so get and set
 * read and write it on the captured fragment, casting the receiver each time.
 */
package lab.italkutalk.fragment.video.study

import kotlin.jvm.internal.MutablePropertyReference0Impl

import lab.italkutalk.adapter.VocabularyListAdapter

internal class VocabularyListAdapterReference(fragment: VocabularyListFragment) : MutablePropertyReference0Impl(
    fragment, VocabularyListFragment::class.java, "adapter", "getAdapter()Llab/italkutalk/adapter/VocabularyListAdapter;", 0
) {
  override fun get() = (receiver as VocabularyListFragment).adapter

  override fun set(value: Any?) {
    (receiver as VocabularyListFragment).adapter = value as VocabularyListAdapter
  }
}
