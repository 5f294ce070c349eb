/*
 * Plays the user's recording for a sentence through a MediaPlayer held in a shared Ref, so the
 * caller and this listener work on the same player. On each click it pauses any current playback
 * and checks that the file exists. It then replaces the player with a new one, prepares it
 * synchronously on the file and starts it. Problems show a toast, and IO errors are also sent to
 * the server exception log.
 */
package lab.italkutalk.activity

import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.Toast
import kotlin.jvm.internal.Ref
import java.io.File
import java.io.IOException
import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.manager.DataManager

class RecordPlayClickListener(
    private val recordMediaPlayer: Ref.ObjectRef<MediaPlayer>,
    private val path:File,
    private val activity: YouTubeActivity,
    private val position: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The Ref must already hold a player when clicked, because the !! throws on null.
        if (recordMediaPlayer.element!!.isPlaying) {
            recordMediaPlayer.element!!.pause()
        }

        // When the file is missing, the user is asked to record again and the method returns,
        // leaving the old player paused but not released.
        if (!path.exists()){
            //檔案不存在
            Toast.makeText(
                activity,
                activity.getString(R.string.record_file_do_not_exist_try_again),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        //檔案存在就播放
        try {
            val uri = Uri.parse(path.absolutePath)
            // Each play releases the previous player and builds a fresh one in the Ref.
            recordMediaPlayer.element?.release()
            recordMediaPlayer.element = MediaPlayer()
            recordMediaPlayer.element!!.setDataSource(activity.applicationContext, uri)
            recordMediaPlayer.element!!.setVolume(1.0f, 1.0f)
            recordMediaPlayer.element!!.setOnErrorListener { _, _, _ ->
                Toast.makeText(
                    activity,
                    activity.getString(R.string.player_problem_try_again),
                    Toast.LENGTH_SHORT
                ).show()
                false
            }
            // prepare() blocks the calling thread until the player is ready. An IOException from
            // here or from setDataSource is handled by the catch below.
            recordMediaPlayer.element!!.prepare()
            recordMediaPlayer.element!!.start()
        } catch (e: IOException) {
            // The log request is skipped when the message equals the activity's errorString. The
            // toast below is shown either way.
            if (activity.errorString != e.toString()) {
                DataManager.getInstance().doExceptionLog(
                    ExceptionLogReq(
                        "YouTubeActivity_img_my_record_play",
                        e.toString()
                    )
                )
            }
            Toast.makeText(
                activity,
                activity.getString(R.string.player_problem_try_again),
                Toast.LENGTH_SHORT
            ).show()
            e.printStackTrace()
        }
    }
}
