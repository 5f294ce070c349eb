/*
 * Receives recording lifecycle callbacks from VoicePlayManager and updates the recording dialog
 * for one caption position. On start it shows a recording label and vibrates briefly. When a
 * recording finishes, it uploads the file, shows the length, switches the dialog to its
 * has-recording state and updates the per-sentence and total counts. On failure it shows a toast.
 * The sentence counter text is rewritten after a successful result and after every failure.
 */
package lab.italkutalk.activity

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.video.VideoDetailRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.aws.Uploader
import lab.italkutalk.tool.voicePlayer.RecordPathCallbackListener
import lab.italkutalk.tool.voicePlayer.VoicePlayManager

class RecordingDialogListener(
    private val tvRecordSentenceCount: TextView,
    private val tvRecordDuration: TextView?,
    private val groupHasRecordFile:Group,
    private val tvRecordHint:TextView,
    private val activity: YouTubeActivity,
    private val position:Int
) : RecordPathCallbackListener {
    override fun onStart(mWT: VoicePlayManager, flag: Boolean) {
        //仍在錄音中
        activity.runOnUiThread(Runnable {
            tvRecordSentenceCount.text =activity.getString(R.string.recording)
            (activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).apply {
                if(Build.VERSION.SDK_INT >=26){
                    // A waveform pattern alternates off and on times: 50 ms of delay, then 50 ms
                    // of vibration. A repeat index of -1 plays it once.
                    val pattern = longArrayOf(50, 50)
                    val effect = VibrationEffect.createWaveform(pattern, -1)
                    vibrate(effect)
                }else{
                    // Before API 26, the same pattern goes through the deprecated vibrate(long[],
                    // int) overload.
                    @Suppress("DEPRECATION")
                    vibrate(longArrayOf(50, 50), -1)
                }
            }
        })
    }

    override fun onResult(mWT: VoicePlayManager, path: String, second: Int) {
        try {
            // The upload is started first, and its outcome goes to the activity's
            // AudioUploadListener. An exception anywhere in this block skips the UI updates that
            // follow it.
            Uploader.beginUpload(
                activity,
                path,
                activity.AudioUploadListener(activity),
                ".mp3"
            )
            //顯示錄音長度
            tvRecordDuration?.text = String.format(
                "%02d:%02d",
                second / 60,
                second % 60 // 秒
            )
            // The duration above is shown as minutes:seconds, so 75 seconds becomes 01:15. The
            // has-record-file group is shown and the hint is hidden.
            groupHasRecordFile.visibility = View.VISIBLE
            tvRecordHint.visibility = View.GONE
            //修改某一句的總共錄音次數
            (activity.mainCaptionList[position] as VideoDetailRes.Caption).let {
                // recordCount counts attempts for this sentence, and totalRecordCount rises only
                // on the first attempt. Recording one sentence three times therefore adds 1 to the
                // total.
                it.recordCount++
                if (it.recordCount == 1)
                    activity.totalRecordCount++
            }
            //修改總共幾句錄音完成
            tvRecordSentenceCount.text = activity.getString(
                R.string.echo_method_accumulate_practice_sentences,
                activity.totalRecordCount
            )
        } catch (e: Exception) {
            // The log request is skipped when the message equals the activity's errorString.
            if (activity.errorString != e.toString()) {
                DataManager.getInstance().doExceptionLog(
                    ExceptionLogReq(
                        "YouTubeActivity_onResult",
                        e.toString()
                    )
                )
            }
            e.printStackTrace()
        }

    }

    override fun onFail(mWT: VoicePlayManager, message: RecordPathCallbackListener.FailType) {
        // Only TO_SHORT and CALCEL show a toast. Any other fail type just refreshes the counter.
        if (message == RecordPathCallbackListener.FailType.TO_SHORT)
            Toast.makeText(
                activity,
                activity.getString(R.string.msg_short_long_press_btn),
                Toast.LENGTH_SHORT
            ).show()
        else if (message == RecordPathCallbackListener.FailType.CALCEL)
            Toast.makeText(activity, activity.getString(R.string.cancel), Toast.LENGTH_SHORT).show()

        //修改總共幾句錄音完成
        tvRecordSentenceCount.text = activity.getString(
            R.string.echo_method_accumulate_practice_sentences,
            activity.totalRecordCount
        )
    }

    override fun onInit(mWT: VoicePlayManager) {
        //錄音初始化
    }

    override fun onProgress(mWT: VoicePlayManager, millisUntilFinished: Int, flag: Boolean) {
        //錄音時間計時
    }
}
