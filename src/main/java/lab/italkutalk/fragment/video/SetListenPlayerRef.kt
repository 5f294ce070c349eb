/*
 * Bound mutable reference to one YouTubeSpeechFragment's youtubePlayer property, with the same
 * owner, name and getter signature as the other youtubePlayer references.
 */
package lab.italkutalk.fragment.video

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class SetListenPlayerRef(fragment: YouTubeSpeechFragment) : MutablePropertyReference0(fragment) {

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(YouTubeSpeechFragment::class.java)

    override val name: String get() = "youtubePlayer"

    override fun getSignature(): String = "getYoutubePlayer()Lcom/pierfrancescosoffritti/androidyoutubeplayer/core/player/YouTubePlayer;"

    override fun get(): Any? = (receiver as YouTubeSpeechFragment).youtubePlayer

    /**
     * Setting null clears the fragment's player; a value that is not a YouTubePlayer throws
     * ClassCastException at the cast.
     */
    override fun set(value: Any?) {
        (receiver as YouTubeSpeechFragment).youtubePlayer = value as YouTubePlayer?
    }
}
