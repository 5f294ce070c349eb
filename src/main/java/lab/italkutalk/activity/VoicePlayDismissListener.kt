/*
 * When the dialog is dismissed, tears down the voice player and releases the recording MediaPlayer
 * held in a shared reference cell. The cell is read at dismiss time, so the latest assignment is
 * the one released.
 */
package lab.italkutalk.activity

import android.content.DialogInterface
import android.media.MediaPlayer
import kotlin.jvm.internal.Ref
import lab.italkutalk.tool.voicePlayer.VoicePlayManager

class VoicePlayDismissListener(private val voicePlay: VoicePlayManager, private val recordMediaPlayer: Ref.ObjectRef<*>) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        voicePlay.onDestroy()
        (recordMediaPlayer.element as MediaPlayer).release()
    }
}
