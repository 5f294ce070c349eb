/*
 * When the recording dialog is dismissed, destroys the voice player and releases the
 * recorded-audio MediaPlayer held in the shared reference.
 */
package lab.italkutalk.fragment.video

import android.content.DialogInterface
import android.media.MediaPlayer
import kotlin.jvm.internal.Ref
import lab.italkutalk.tool.voicePlayer.VoicePlayManager

internal class DismissRecordListener(private val voicePlay: VoicePlayManager, private val recordMediaPlayer: Ref.ObjectRef<*>) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        voicePlay.onDestroy()
        (recordMediaPlayer.element as MediaPlayer).release()
    }
}
