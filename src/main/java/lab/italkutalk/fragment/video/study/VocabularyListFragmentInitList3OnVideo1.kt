/*
 * Exposes the fragment's ttsManager property as a bound mutable property reference, the same as
 * the record variant, so get and set act on the captured fragment.
 */
package lab.italkutalk.fragment.video.study

import kotlin.jvm.internal.MutablePropertyReference0Impl

import lab.italkutalk.manager.TextToSpeechManager

internal class VocabularyListFragmentInitList3OnVideo1(fragment: VocabularyListFragment) : MutablePropertyReference0Impl(
    fragment, VocabularyListFragment::class.java, "ttsManager",
    "getTtsManager()Llab/italkutalk/manager/TextToSpeechManager;", 0
) {
  override fun get() = (receiver as VocabularyListFragment).ttsManager

  override fun set(value: Any?) {
    (receiver as VocabularyListFragment).ttsManager = value as TextToSpeechManager
  }
}
