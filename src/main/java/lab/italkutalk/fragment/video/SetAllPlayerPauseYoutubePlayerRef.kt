/*
 * Holds a reference bound to one VideoTestFragment through which its youtubePlayer property is
 * read and written reflectively. get returns the current player, which may be null. set casts its
 * argument to a nullable YouTubePlayer and stores it on the fragment. The name, owner and
 * signature members identify the property.
 */
package lab.italkutalk.fragment.video

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class SetAllPlayerPauseYoutubePlayerRef(fragment: VideoTestFragment) : MutablePropertyReference0(fragment) {
    override val name: String get() {
        return "youtubePlayer"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(VideoTestFragment::class.java)
    }

    override fun get(): Any? {
        return (receiver as VideoTestFragment).youtubePlayer
    }

    /**
     * Passing an object of another type throws a ClassCastException instead of storing it.
     */
    override fun set(value: Any?) {
        (receiver as VideoTestFragment).youtubePlayer = value as YouTubePlayer?
    }

    override fun getSignature(): String {
        return "getYoutubePlayer()Lcom/pierfrancescosoffritti/androidyoutubeplayer/core/player/YouTubePlayer;"
    }
}
