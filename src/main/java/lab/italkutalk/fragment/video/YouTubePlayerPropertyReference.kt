/*
 * Implements a mutable, receiver-bound property reference for the fragment's youtubePlayer,
 * reading and writing it through casts of the stored receiver.
 */
package lab.italkutalk.fragment.video

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound reference to the fragment's youtubePlayer property.
internal class YouTubePlayerPropertyReference(fragment: YouTubeCaptionCollectionListFragment) :
    MutablePropertyReference0(fragment) {

    public override fun get(): Any? {
        return (receiver as YouTubeCaptionCollectionListFragment).youtubePlayer
    }

    /**
     * A null or non-player value makes the cast throw, so only a YouTubePlayer can be stored.
     */
    public override fun set(obj: Any?) {
        (receiver as YouTubeCaptionCollectionListFragment).youtubePlayer = obj as YouTubePlayer
    }

    override val name: String
        get() = "youtubePlayer"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(YouTubeCaptionCollectionListFragment::class.java)
    }

    /**
     * JVM descriptor of the getter: it takes no arguments and returns YouTubePlayer.
     */
    override fun getSignature(): String {
        return "getYoutubePlayer()Lcom/pierfrancescosoffritti/androidyoutubeplayer/core/player/YouTubePlayer;"
    }
}
