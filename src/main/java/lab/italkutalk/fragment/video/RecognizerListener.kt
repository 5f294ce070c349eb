/*
 * Maps speech-recognizer callbacks onto a YouTubeSpeechFragment's recording UI. Ready-for-speech
 * resets the comparison, starts an alpha animation on a stop icon and starts the fragment timer.
 * End-of-speech and error restore the record icon, clear isRecording and cancel the timer. Results
 * show the answer, mark the current caption against it, animate the score and record the practice.
 */
package lab.italkutalk.fragment.video

import android.animation.ValueAnimator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import lab.italkutalk.R
import lab.italkutalk.helper.alphaAnimation
import lab.italkutalk.manager.SpeechRecognizerManager
import lab.italkutalk.tool.ZhConverterUtil

class RecognizerListener(val fragment: YouTubeSpeechFragment) : SpeechRecognizerManager.SpeechRecognizerListener {


    override fun onReadyForSpeech() {
        fragment.compareManager.resetCorrectIndexList()

        fragment.setRecorderView(false)
        fragment.view!!.findViewById<ImageView>(R.id.img_record)?.setImageResource(R.drawable.record_stop)
        // Starts the icon's alpha animation; every later path calls alphaAnimation(false) on the
        // same view to stop it.
        fragment.view!!.findViewById<ImageView>(R.id.img_record)?.alphaAnimation(true, 1f, 0.3f, 1250)
        fragment.startTimer()
    }

    override fun onEndOfSpeech() {
        fragment.view!!.findViewById<ImageView>(R.id.img_record)?.setImageResource(R.drawable.record)
        fragment.view!!.findViewById<ImageView>(R.id.img_record)?.alphaAnimation(false)

        fragment.isRecording = false
        fragment.cancelTimer()
    }

    override fun onError() {
        fragment.view!!.findViewById<ImageView>(R.id.img_record)?.setImageResource(R.drawable.record)
        fragment.view!!.findViewById<ImageView>(R.id.img_record)?.alphaAnimation(false)

        fragment.isRecording = false
        fragment.cancelTimer()
    }

    override fun onResults(answer: String
    ) {
        // The answer is converted to Simplified Chinese for display only when isChineseSimple is
        // set; the comparison below still uses the raw answer.
        fragment.view!!.findViewById<TextView>(R.id.tv_result)?.text = if (fragment.isChineseSimple) ZhConverterUtil.toSimple(answer) else answer

        // 比對辨識結果與字幕
        val caption = fragment.captionList[fragment.position].content
        val captionPinyin = fragment.captionList[fragment.position].contentSimple
        // The pair's first value is the marked caption text, which is reused for pinyin; the
        // second is an Int score.
        val result = fragment.compareManager.getWordResult(fragment.mActivity, fragment.isChineseSimple, answer, caption, captionPinyin)
        val sb = result.first
        val rate = result.second

        fragment.view!!.findViewById<TextView>(R.id.tv_caption)?.text = sb
        fragment.view!!.findViewById<TextView>(R.id.tv_caption_pinyin)?.text = fragment.setPinyin(sb)

        // 動畫
        ValueAnimator().apply {
            setIntValues(0, rate)
            duration = 1000
            interpolator = DecelerateInterpolator()
            addUpdateListener(RecognizerResultsAnimatorListener(this@RecognizerListener))
        }.start()
        fragment.setRecorderView(true)

        fragment.view!!.findViewById<ImageView>(R.id.img_record)?.setImageResource(R.drawable.record)
        fragment.view!!.findViewById<ImageView>(R.id.img_record)?.alphaAnimation(false)

        fragment.cancelTimer()

        fragment.recordPracticeCount(rate)
    }


}
