package lab.italkutalk.fragment.chat.chatRoom

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import lab.italkutalk.R
import lab.italkutalk.data.study.StudyCollectionCheckReq
import lab.italkutalk.data.video.Info
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.helper.alphaAnimation
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.manager.SpeechRecognizerManager
import lab.italkutalk.manager.StringCompareManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.PERMISSION_RECORD_AUDIO
import lab.italkutalk.tool.ZhConverterUtil

// Plays the sticker text, cycling the playback speed on each click.
class StickerVoiceClickListener(private val fragment: ChatRoomFragment,
                                private val languageCode: Int,
                                private val stickerClick: String,
                                private val language: String,
                                private val stickerTranslation: String) : View.OnClickListener {
    private var stickerSpeed = 1.0f

    /**
     * The speed cycles 1.0 → 0.5 → 0.8 → 1.0. Any value other than 0.5 or 0.8, including the
     * initial 1.0, moves to 0.5, so the first click plays slowest. Exact float matching works
     * because only these three literals are ever assigned.
     */
    override fun onClick(v: View?) {
        when (stickerSpeed) {
            0.5f -> {
                stickerSpeed = 0.8f
                Method.showBottomToast(fragment.context, fragment.getString(R.string.slow_playback2))
            }
            0.8f -> {
                stickerSpeed = 1.0f
                Method.showBottomToast(fragment.context, fragment.getString(R.string.slow_playback3))
            }
            else -> {
                stickerSpeed = 0.5f
                Method.showBottomToast(fragment.context, fragment.getString(R.string.slow_playback1))
            }
        }
        fragment.speakText(language, stickerClick, stickerSpeed, false, false)
    }
}

class ChatRoomFragment : ObserverFragment() {
    private lateinit var compareManager: StringCompareManager
    private var img_collection: ImageView? = null
    private var img_record: ImageView? = null
    private var img_speaker: ImageView? = null
    private lateinit var img_star: ImageView
    private var isChineseSimple = false
    private var isCollection = false
    private var isRecording = false
    private lateinit var recognizer: SpeechRecognizerManager
    private var stickerLanguageCode = 0
    private var tv_correct_result: TextView? = null
    private var tv_rate: TextView? = null
    private var tv_recording: TextView? = null
    private var tv_result: TextView? = null
    private var captionPractice = ""
    private var stickerCaption = ""
    private var stickerCaptionTranslation = ""

    // Sticker phrases per language; unknown languages fall back to Chinese.
    private fun setSpeakTexture(language: String, number: Int): String {
        val array = when (language) {
            "de" -> resources.getStringArray(R.array.itut_sticker_speak_de)
            "en" -> resources.getStringArray(R.array.itut_sticker_speak_en)
            "es" -> resources.getStringArray(R.array.itut_sticker_speak_es)
            "fr" -> resources.getStringArray(R.array.itut_sticker_speak_fr)
            "ja" -> resources.getStringArray(R.array.itut_sticker_speak_ja)
            "ko" -> resources.getStringArray(R.array.itut_sticker_speak_ko)
            "ru" -> resources.getStringArray(R.array.itut_sticker_speak_ru)
            "vi" -> resources.getStringArray(R.array.itut_sticker_speak_vi)
            else -> resources.getStringArray(R.array.itut_sticker_speak_zh)
        }
        // number must be a valid index into the chosen array; an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        return array[number]
    }

    private fun showStickerDialog(language: String, number: Int) {
        // Falls back to "en" when either the preferences or their language is null.
        val nativeLanguage = DataManager.getInstance().sp?.language ?: "en"
        // number is 1-based, so sticker 1 reads index 0. A number of 0 would ask for index -1 and
        // throw.
        val stickerClick = setSpeakTexture(language, number - 1)
        // The translation is read from the same index in the native-language array, so every
        // sticker array must list its phrases in the same order.
        val stickerTranslation = setSpeakTexture(nativeLanguage, number - 1)
        val languageCode = Method.getLanguageIndex(language)
        val view = DialogManager.getInstance().showCustom(
            mActivity as Activity, R.layout.dialog_chatroom_sticker)
        view?.let {
            val tv_sticker_top = it.findViewById<TextView>(R.id.tv_sticker_top)
            val tv_sticker_bottom = it.findViewById<TextView>(R.id.tv_sticker_bottom)
            val img_voice = it.findViewById<ImageView>(R.id.img_voice)
            val img_practice = it.findViewById<ImageView>(2131296797)
            val img_spell = it.findViewById<ImageView>(R.id.img_spell)
            img_star = it.findViewById(R.id.img_star)

            DataManager.getInstance().doStudyCollectionCheck(StudyCollectionCheckReq(languageCode, stickerClick))
            // compareManager and captionPractice must be set here, before the record dialog can
            // open, because onResults reads both.
            compareManager = StringCompareManager(language)
            captionPractice = stickerClick
            tv_sticker_top.text = stickerClick
            tv_sticker_bottom.text = stickerTranslation
            stickerCaption = stickerClick
            stickerCaptionTranslation = stickerTranslation
            stickerLanguageCode = languageCode

            // The collection request is sent once, on dismiss, with the final star state. Toggling
            // the star several times still results in a single request.
            DialogManager.getInstance().dialog?.setOnDismissListener {
                setCollection(1, stickerClick, languageCode)
            }
            img_voice.setOnClickListener(
                StickerVoiceClickListener(this, languageCode, stickerClick, language, stickerTranslation))
            img_spell.setOnClickListener {
                showSpellDialog(language, stickerClick)
            }
            img_practice.setOnClickListener {
                // The record dialog opens only when requestPermission returns true.
                if (Method.requestPermission(mActivity as Activity, PERMISSION_RECORD_AUDIO)) {
                    showRecordDialog(language, stickerClick)
                }
            }
            // A tap only flips the state and redraws the icon; nothing is sent until dismiss.
            img_star.setOnClickListener {
                isCollection = !isCollection
                setCollection(0)
            }
        }
    }

    /**
     * Type 0 only redraws the star, and type 1 only sends the request. Any other type does
     * nothing. caption and languageCode are read only by type 1.
     */
    private fun setCollection(type: Int, caption: String = "", languageCode: Int = 0) {
        when (type) {
            0 -> {
                if (isCollection)
                    img_star.setImageDrawable(ContextCompat.getDrawable(mActivity as Context, R.drawable.dic_collection))
                else
                    img_star.setImageDrawable(ContextCompat.getDrawable(mActivity as Context, R.drawable.dic_collection_before))
            }
            1 -> {
                // A collected state is sent as 1; any other state is sent as 2.
                val collectionType = if (isCollection) 1 else  2
                val videoCaptionCollectionReq = VideoCaptionCollectionReq(
                        arrayOf(Info("", "", caption, languageCode)),
                        collectionType)
                DataManager.getInstance().doVideoCaptionCollection(videoCaptionCollectionReq)
            }
        }
    }

    private fun showRecordDialog(language: String, caption: String) {
        val view = DialogManager.getInstance().showCustom(
            mActivity as Activity, R.layout.dialog_practice_speech)
        view?.run {
            val tv_title = findViewById<TextView>(R.id.tv_title)
            val tv_topic: TextView? = findViewById(R.id.tv_topic)
            val tv_count = findViewById<TextView>(R.id.tv_count)

            tv_correct_result = findViewById(R.id.tv_correct_result)
            tv_result = findViewById(R.id.tv_result)
            tv_recording = findViewById(R.id.tv_recording)
            tv_rate = findViewById(R.id.tv_rate)
            img_record = findViewById(R.id.img_record)
            img_speaker = findViewById(R.id.img_speaker)
            img_collection = findViewById(R.id.img_collection)

            // recognizer is lateinit, so it must be created before start() below.
            initRecognizer()

            img_collection?.visibility = View.GONE
            tv_count.visibility = View.GONE

                tv_title.text = getString(R.string.practice_speech)
                tv_topic?.text = caption

                setRecordView(true)
                recognizer.start(language)
                isRecording = true

                // Cancelling releases the recognizer. A plain dismiss, handled below, only stops
                // it when recording is in progress.
                DialogManager.getInstance().dialog?.setOnCancelListener {
                    recognizer.cancel()
                    recognizer.destroy()
                }

            img_record?.setOnClickListener {
                if(!isRecording) {
                    // Each new attempt rebuilds the recognizer rather than restarting the old
                    // instance.
                    resetRecognizer()
                    img_record?.setImageResource(R.drawable.record_stop2)
                    recognizer.start(language)
                    isRecording = true
                }else {
                    img_record?.setImageResource(R.drawable.record2)
                    recognizer.stop()
                    isRecording = false
                }
            }

            img_speaker?.setOnClickListener {
                speakText(language, caption)
            }

            DialogManager.getInstance().dialog?.setOnDismissListener { if(isRecording) {
                recognizer.stop()
                isRecording = false
            } }
        }
    }

    /**
     * The parameter shadows the isRecording field, so this reads the argument, not the current
     * state.
     */
    private fun setRecordView(isRecording: Boolean) {
        tv_result?.visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
        tv_correct_result?.visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
        tv_rate?.visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
        img_speaker?.visibility = if (isRecording) View.GONE else View.VISIBLE
    }

    private fun initRecognizer() {
        recognizer = SpeechRecognizerManager(mActivity as Context, object : SpeechRecognizerManager.SpeechRecognizerListener {
            override fun onReadyForSpeech() {
                img_record.alphaAnimation(true)
                // Clears the matches from the previous attempt so they don't count toward this
                // result.
                compareManager.resetCorrectIndexList()
            }
            override fun onEndOfSpeech() {
                img_record?.setImageResource(R.drawable.record2)
                img_record.alphaAnimation(false)
                isRecording = false
            }
            override fun onError() {
                img_record?.setImageResource(R.drawable.record2)
                img_record.alphaAnimation(false)
                isRecording = false
            }
            override fun onResults(answer: String) {
                tv_result?.text = if (isChineseSimple) ZhConverterUtil.toSimple(answer) else answer
                // The caption is passed in both its original and simplified form, so the
                // comparison can match either script.
                val wordResult = compareManager.getWordResult(mActivity as Context, isChineseSimple, answer, captionPractice, ZhConverterUtil.toSimple(captionPractice))
                val spannableStringBuilder = wordResult.component1()
                val correctNumber = wordResult.component2()
                val answerTxt = SpannableString(getString(R.string.answer)).apply {
                    // The label is forced to black and put in front of the comparison text, so the
                    // word-level spans keep their own colours.
                    setSpan(ForegroundColorSpan(Color.parseColor("#000000")), 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                spannableStringBuilder.insert(0, answerTxt)
                tv_correct_result?.text = spannableStringBuilder
                // correctNumber is shown with a percent sign, e.g. 80 becomes "80 %".
                tv_rate?.text = "$correctNumber %"
                setRecordView(false)
                img_record?.setImageResource(R.drawable.record2)
                img_record?.alphaAnimation(false)
                // After a result, the record button and recording label are hidden, leaving only
                // the result views in this dialog.
                img_record?.visibility = View.GONE
                tv_recording?.visibility = View.GONE
            }
        })
    }

    private fun resetRecognizer() {
        // The old instance is stopped, cancelled and destroyed before initRecognizer replaces the
        // field, because after that it can no longer be reached.
        recognizer.stop()
        isRecording = false

        recognizer.cancel()
        recognizer.destroy()

        initRecognizer()
    }
}
