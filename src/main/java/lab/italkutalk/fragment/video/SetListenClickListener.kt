/*
 * Opens a recording dialog for the caption at the fragment's current position and wires its
 * collect, record and play-back controls. Recording goes through VoicePlayManager into a
 * per-caption mp3 under filesDir/record. Its callbacks upload the file, raise the practice counts
 * and refresh the dialog text. Play-back uses a MediaPlayer held in a Ref, so the click handler
 * can replace the player and the dismiss listener still reaches the current one.
 */
package lab.italkutalk.fragment.video

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group

import java.io.File
import java.io.IOException

import kotlin.jvm.internal.Ref

import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.aws.Uploader
import lab.italkutalk.tool.voicePlayer.RecordPathCallbackListener
import lab.italkutalk.tool.voicePlayer.VoicePlayManager

internal class SetListenClickListener(val fragment: YouTubeSpeechFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.run {
            // Fragment playback and speech recognition are stopped before the dialog opens, so
            // they do not run while the user records or listens.
            setAllPlayerPause()
            stopRecognizer()
        }

        // When showCustom returns no view, the method exits before any control or dismiss listener
        // is wired.
        val dialogView = DialogManager.getInstance().showCustom(fragment.mActivity, R.layout.dialog_record_local2) ?: return
        val tvTopic = dialogView.findViewById<TextView>(R.id.tv_topic)
        val imgCollection = dialogView.findViewById<ImageView>(R.id.img_collection)
        val imgRecordOnly = dialogView.findViewById<ImageView>(R.id.img_record_only)
        val imgMyRecordPlay = dialogView.findViewById<ImageView>(R.id.img_my_record_play)
        val tvRecordSentenceCount = dialogView.findViewById<TextView>(R.id.tv_record_sentence_count)
        val groupHasRecordFile = dialogView.findViewById<Group>(R.id.group_has_record_file)
        val tvRecordHint = dialogView.findViewById<TextView>(R.id.tv_record_hint)
        val tvRecordDuration = dialogView.findViewById<TextView>(R.id.tv_record_duration)

        val content = (fragment.captionList[fragment.position]).content

        val dirRecordFile = File(
            fragment.mActivity.filesDir.absolutePath + "/record"
        )
        // mkdirs creates the record folder on first use, so the recorder has a directory to write
        // into.
        if (!dirRecordFile.exists()) dirRecordFile.mkdirs()
        // Position, caption text and video ID together name the file, e.g. position 3, "Hello",
        // "abc" gives "3-Hello-abc.mp3". Any "/" in the caption text becomes "_" in the name.
        val fileName = fragment.position.toString() + "-" + content.replace("/", "_") + "-" + fragment.videoID + ".mp3"
        val recordFile = File(dirRecordFile, fileName)

        val mWT = VoicePlayManager(fragment.mActivity)
        // Shared with the dismiss listener so it always sees the player created by the latest playback
        val mediaPlayer = Ref.ObjectRef<MediaPlayer>()
        // This empty player lets the first play click call isPlaying and release before a real
        // player exists.
        mediaPlayer.element = MediaPlayer()
        if (recordFile.exists()) {
            // The fragment's duration is turned into whole seconds, and 0 is raised to 1 so at
            // least 00:01 shows. For example, 75000 gives 75, which shows as 01:15.
            var totalSecond = (fragment.duration / 1000)
            if (totalSecond == 0) totalSecond = 1
            val minute = totalSecond / 60
            val second = totalSecond % 60
            tvRecordDuration?.text = String.format("%02d:%02d", minute, second)
            // An existing file reveals the play-back group and hides the hint; with no file, the
            // reverse applies.
            groupHasRecordFile.visibility = View.VISIBLE
            tvRecordHint.visibility = View.GONE
        } else {
            groupHasRecordFile.visibility = View.GONE
            tvRecordHint.visibility = View.VISIBLE
        }
        tvTopic.text = if (fragment.isChineseSimple) fragment.captionList[fragment.position].contentSimple else content
        tvRecordSentenceCount.text = fragment.getString(R.string.echo_method_accumulate_practice_sentences, fragment.totalRecordCount)

        var isCaptionCollection = fragment.collectionCaptionList.contains(content)
        // An already collected caption shows voc_collection here, and the BooleanRef carries that
        // starting state into CollectionClickListener.
        imgCollection.setImageResource(if (isCaptionCollection) R.drawable.voc_collection else R.drawable.voc_collection_before)
        imgCollection.visibility = View.VISIBLE
        imgCollection.setOnClickListener(CollectionClickListener(Ref.BooleanRef().apply { element = isCaptionCollection }, content, imgCollection, this@SetListenClickListener))
        // Each ?. step ends the chain if the previous call returns null, so recording is set up
        // only when all three calls return the manager.
        mWT.setRecordFileName(recordFile.absolutePath)
            ?.setDelayedRecord(500)
            ?.setOnTouchAudioRecord(imgRecordOnly, object : RecordPathCallbackListener {
                override fun onInit(mWT: VoicePlayManager) {}
                override fun onStart(mWT: VoicePlayManager, isAutoRehear: Boolean) {
                    // The "recording" label and the vibration are posted to the UI thread.
                    fragment.mActivity.runOnUiThread {
                        tvRecordSentenceCount.text = fragment.getString(R.string.recording)
                        // Short vibration to signal that recording has started
                        val vibrator = fragment.mActivity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        // In the waveform {50, 50}, the first value is an off delay and the second
                        // is the vibration length in milliseconds. A repeat of -1 plays it once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(
                                VibrationEffect.createWaveform(longArrayOf(50, 50), -1)
                            )
                        } else {
                            vibrator.vibrate(longArrayOf(50, 50), -1)
                        }
                    }
                }
                override fun onProgress(mWT: VoicePlayManager, second: Int, isAutoRehear: Boolean) {}
                override fun onResult(mWT: VoicePlayManager, path: String, millisecond: Int) {
                    try {
                        // Upload starts before the dialog is updated; any exception skips the
                        // remaining updates and goes to the catch below.
                        Uploader.beginUpload(fragment.mActivity, path, fragment.AudioUploadListener(fragment.mActivity), ".mp3")
                        tvRecordDuration?.text = String.format("%02d:%02d", millisecond / 60, millisecond % 60)
                        groupHasRecordFile.visibility = View.VISIBLE
                        tvRecordHint.visibility = View.GONE
                        val captionItem = fragment.captionList[fragment.position]
                        // The total rises only on a caption's first recording, so it counts
                        // distinct captions practised. A second recording of the same caption
                        // moves its recordCount from 1 to 2 and leaves the total unchanged.
                        captionItem.recordCount = captionItem.recordCount + 1
                        if (captionItem.recordCount == 1) {
                            fragment.totalRecordCount += 1
                        }
                        fragment.setRecord(fragment.totalRecordCount)
                        tvRecordSentenceCount.text = fragment.getString(R.string.echo_method_accumulate_practice_sentences, fragment.totalRecordCount)
                    } catch (e: Exception) {
                        // The exception is sent to the server only when its text differs from the
                        // fragment's errorString, and it is always printed.
                        if (fragment.errorString != e.toString()) {
                            DataManager.getInstance().doExceptionLog(ExceptionLogReq("YoutubeSpeechFragment_onResult", e.toString()))
                        }
                        e.printStackTrace()
                    }
                }
                override fun onFail(mWT: VoicePlayManager, type: RecordPathCallbackListener.FailType) {
                    // Only TO_SHORT and CALCEL show a toast. Every fail type restores the count
                    // text that onStart replaced with the recording label.
                    if (type == RecordPathCallbackListener.FailType.TO_SHORT) {
                        Toast.makeText(fragment.mActivity, fragment.getString(R.string.msg_short_long_press_btn), Toast.LENGTH_SHORT).show()
                    } else if (type == RecordPathCallbackListener.FailType.CALCEL) {
                        Toast.makeText(fragment.mActivity, fragment.getString(R.string.cancel), Toast.LENGTH_SHORT).show()
                    }
                    tvRecordSentenceCount.text = fragment.getString(R.string.echo_method_accumulate_practice_sentences, fragment.totalRecordCount)
                }
            })

        imgMyRecordPlay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Any playback in progress is paused before the file check, so a missing file
                // still stops the old sound.
                if (mediaPlayer.element.isPlaying) {
                    mediaPlayer.element.pause()
                }
                if (!recordFile.exists()) {
                    Toast.makeText(fragment.mActivity, fragment.getString(R.string.record_file_do_not_exist_try_again), Toast.LENGTH_SHORT).show()
                    return
                }
                try {
                    val parsed = Uri.parse(recordFile.absolutePath)
                    // Each click releases the previous player and builds a new one, so every play
                    // starts from a freshly prepared source.
                    mediaPlayer.element.release()
                    mediaPlayer.element = MediaPlayer()
                    mediaPlayer.element.setDataSource(fragment.mActivity.applicationContext, parsed)
                    mediaPlayer.element.setVolume(1f, 1f)
                    mediaPlayer.element.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                        override fun onError(player: MediaPlayer?, i: Int, j: Int): Boolean {
                            Toast.makeText(fragment.mActivity, fragment.getString(R.string.player_problem_try_again), Toast.LENGTH_SHORT).show()
                            // Returning false tells MediaPlayer the error was not handled, after
                            // the toast is shown.
                            return false
                        }
                    })
                    // prepare runs synchronously on the local file before start.
                    mediaPlayer.element.prepare()
                    mediaPlayer.element.start()
                } catch (e: IOException) {
                    // Only IOException is caught; it is logged under the same errorString rule and
                    // also shows a toast.
                    if (fragment.errorString != e.toString()) {
                        DataManager.getInstance().doExceptionLog(ExceptionLogReq("YoutubeSpeechFragment_img_my_record_play", e.toString()))
                    }
                    Toast.makeText(fragment.mActivity, fragment.getString(R.string.player_problem_try_again), Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
            }
        })

        // The dismiss listener gets the recorder and the Ref holder. It is attached to the dialog
        // DialogManager currently holds, after all controls are wired.
        DialogManager.getInstance().dialog?.setOnDismissListener(DismissRecordListener(mWT, mediaPlayer))
    }
}
