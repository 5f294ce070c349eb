/*
 * Drives speaking practice over the captions passed in its arguments, with position as the single
 * index that every button, the player and the dialogs read. onCreate copies the arguments into
 * lists and counters, and onActivityCreated builds the recognizer, cues the embedded player and
 * wires the buttons. setCaption redraws the caption, translation and counts whenever position
 * changes. Audio sources are kept exclusive: before one starts, setAllPlayerPause or
 * stopRecognizer silences the others. Server replies for collections and exception logs arrive
 * through update; scores, recordings and user edits are sent through DataManager.
 */
package lab.italkutalk.fragment.video

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import java.io.File
import java.util.Observable
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref
import lab.italkutalk.R
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.exception.ExceptionLogRes
import lab.italkutalk.data.study.StudyVocabularySpeechRecordReq
import lab.italkutalk.data.video.VideoCaptionCollectionRes
import lab.italkutalk.data.video.VideoDetailRes
import lab.italkutalk.data.video.VideoEditReq
import lab.italkutalk.fragment.other.BottomSheetFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.manager.SpeechRecognizerManager
import lab.italkutalk.manager.StringCompareManager
import lab.italkutalk.manager.TextToSpeechManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.PERMISSION_RECORD_AUDIO
import lab.italkutalk.tool.aws.Uploader

/**
 * Caption speaking practice: one caption at a time, played from the video or by TTS, spoken back
 * and scored, shadow-recorded, looked up and edited. The host learns the last position through
 * callbackListener.
 */
class YouTubeSpeechFragment : BottomSheetFragment() {

    /**
     * Receives position from onDestroy, after the timer, recognizer and speech engine are
     * released.
     */
    interface CallbackListener {
        fun practicePosition(position: Int)
    }

    /**
     * The JvmName keeps the property's setter from clashing on the JVM with setCallbackListener
     * below, which takes a listener of the same type.
     */
    @set:JvmName("callbackListenerValue") var callbackListener: CallbackListener? = null
    /**
     * Captions in playback order. position indexes it, and setCaption, the player and the dialogs
     * all assume it is not empty.
     */
    val captionList = ArrayList<VideoDetailRes.Caption>()
    /**
     * Translations aligned by index with captionList. The list may be shorter or empty, which
     * getTranslation and setUserEdit check before indexing.
     */
    val subCaptionList = ArrayList<VideoDetailRes.Caption>()
    /**
     * User translations keyed by caption index (postion); setUserEdit keeps at most one per index.
     */
    val editSubCaptionList = ArrayList<YouTubeActivity.UserEditTranslation>()
    /**
     * Kept parallel with vocabularyIDList: update adds or removes one entry in each for every
     * returned item.
     */
    val collectionCaptionList = ArrayList<String>()
    val vocabularyIDList = ArrayList<String>()
    var position = 0
    var language = ""
    var subCaptionLanguage = ""
    var translatedLanguage = 0
    var videoID = ""
    private var videoURL = ""
    private var audioUrl = ""
    var isChineseSimple = false
    var isRecording = false
    /**
     * Rises only the first time a caption is answered correctly, and only when that caption's
     * pronounceAccomplish is 0.
     */
    private var totalCorrectCount = 0
    var totalRecordCount = 0
    var allLanguageCorrectCount = 0
    /**
     * Last error reason returned for an exception log. setAllPlayerPause skips a new log when the
     * exception text equals it.
     */
    var errorString = ""
    lateinit var compareManager: StringCompareManager
    var ttsManager: TextToSpeechManager? = null
    var youtubePlayer: YouTubePlayer? = null
    /**
     * At most one timeout is pending; startTimer and cancelTimer replace and clear both fields
     * together.
     */
    var timer: Timer? = null
    var timerTask: TimerTask? = null
    private lateinit var recognizer: SpeechRecognizerManager
    /**
     * Tracks the embedded player's state, so pauses go only to a playing player and
     * onCurrentSecond cuts only active playback.
     */
    private var isRemotePlaying = false

    /** Length in milliseconds of this caption's shadow recording, 0 when there is none. */
    val duration: Int
        get() = try {
            MediaMetadataRetriever().run {
                try {
                    // Example: position 3, content "A/B" and videoID "v9" read
                    // record/3-A_B-v9.mp3. The slash is replaced because it would otherwise turn
                    // part of the name into a directory.
                    setDataSource(File(mActivity.filesDir.absolutePath + "/record", "$position-${captionList[position].content.replace("/", "_")}-$videoID.mp3").absolutePath)
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt() ?: 0
                } finally {
                    // Released in finally so a failing setDataSource does not leave the retriever
                    // open. The outer catch turns any failure, such as a missing file, into 0.
                    release()
                }
            }
        } catch (e: Exception) {
            0
        }

    fun setCallbackListener(l: CallbackListener) {
        callbackListener = l
    }

    /**
     * The serialized lists come back untyped, so the casts to typed ArrayLists cannot be checked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments every field keeps its default and captionList stays empty.
        arguments?.let {
            isChineseSimple = it.getBoolean("IsChineseSimple")
            videoID = it.getString("VideoID") ?: ""
            videoURL = it.getString("VideoURL") ?: ""
            audioUrl = it.getString("Url") ?: ""
            position = it.getInt("Position")
            language = it.getString("CaptionLanguage") ?: ""
            (it.getSerializable("CaptionList") as? ArrayList<VideoDetailRes.Caption>)?.let { list -> captionList.addAll(list) }
            (it.getSerializable("SubCaptionList") as? ArrayList<VideoDetailRes.Caption>)?.let { list -> subCaptionList.addAll(list) }
            (it.getSerializable("EditSubCaptionList") as? ArrayList<YouTubeActivity.UserEditTranslation>)?.let { list -> editSubCaptionList.addAll(list) }
            subCaptionLanguage = it.getString("SubCaptionLanguage", "")
            translatedLanguage = it.getInt("TranslatedLanguage")
            totalCorrectCount = it.getInt("TotalCorrectCount")
            totalRecordCount = it.getInt("TotalRecordCount")
            allLanguageCorrectCount = it.getInt("AllLanguageCorrectCount")
            vocabularyIDList.addAll(it.getStringArrayList("VocabularyIDList") ?: arrayListOf())
            collectionCaptionList.addAll(it.getStringArrayList("CollectionList") ?: arrayListOf())
        }
        // Built after language is read. It must exist before setCaption resets it.
        compareManager = StringCompareManager(language)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_you_tube_speech, container, false)

    /**
     * Order matters: the recognizer must exist before a button can start it, and setCaption needs
     * the view and the filled captionList.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recognizer = SpeechRecognizerManager(mActivity, RecognizerListener(this))
        initYoutubePlayer()
        setListen()
        setCaption()
    }

    override fun onDestroy() {
        cancelTimer()
        stopRecognizer()
        // onDestroy can run without onActivityCreated having run, so the lateinit recognizer is
        // checked before it is destroyed.
        if (this::recognizer.isInitialized) recognizer.destroy()
        ttsManager?.releaseSpeaker()
        callbackListener?.practicePosition(position)
        super.onDestroy()
    }

    override fun update(o: Observable?, arg: Any?) {
        if (arg is VideoCaptionCollectionRes) {
            if (arg.status == 0) {
                // Replies may arrive off the main thread, so the list changes are posted to the UI
                // thread.
                mActivity.runOnUiThread {
                    arg.result.info.forEach {
                        // Mode 1 adds the returned captions and ids. Any other mode removes the
                        // first matching entry of each.
                        if (arg.result.mode == 1) {
                            collectionCaptionList.add(it.caption)
                            vocabularyIDList.add(it.vocabularyID)
                        } else {
                            collectionCaptionList.remove(it.caption)
                            vocabularyIDList.remove(it.vocabularyID)
                        }
                    }
                }
            }
        } else if (arg is ExceptionLogRes) {
            if (arg.status == 0) mActivity.runOnUiThread { errorString = arg.result.errorReason }
        }
    }

    private fun initYoutubePlayer() {
        val playerView = requireView().findViewById<YouTubePlayerView>(R.id.youtube_player)
        // Registered as a lifecycle observer so the player view follows the fragment's lifecycle.
        lifecycle.addObserver(playerView)
        playerView.initialize(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                youtubePlayer = youTubePlayer
                // cueVideo loads the video at the caption's start time without playing it.
                youTubePlayer.cueVideo(Method.getYouTubeID(videoURL), captionList[position].time.toFloat())
            }

            override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
                isRemotePlaying = state == PlayerConstants.PlayerState.PLAYING
            }

            // The last caption has no next start time, so its playback runs on to the end of the
            // video. If the next caption starts at 15.5 s, the player pauses at the first reported
            // second of 15.5 or later.
            override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
                // Playback of a caption ends where the next caption starts.
                if (isRemotePlaying && position < captionList.size - 1 && second >= captionList[position + 1].time) youTubePlayer.pause()
            }
        }, true)
    }

    private fun setListen() {
        val v = requireView()
        v.findViewById<ImageView>(R.id.img_cancel).setOnClickListener { dismiss() }
        v.findViewById<ImageView>(R.id.img_last).setOnClickListener { changePosition(position - 1) }
        v.findViewById<ImageView>(R.id.img_next).setOnClickListener { changePosition(position + 1) }
        // Replays the caption from the video. The recognizer and speech are stopped first, then
        // the player seeks to the caption start, and onCurrentSecond pauses it at the next
        // caption.
        v.findViewById<ImageView>(R.id.img_play).setOnClickListener {
            stopRecognizer()
            ttsManager?.stopSpeaking()
            youtubePlayer?.run {
                seekTo(captionList[position].time.toFloat())
                play()
            }
        }
        v.findViewById<ImageView>(R.id.img_speaker).setOnClickListener {
            setAllPlayerPause()
            speakText(language, captionList[position].content)
        }
        v.findViewById<ImageView>(R.id.img_record).setOnClickListener {
            // A second tap ends listening with stop rather than cancel. Starting needs the audio
            // permission; when requestPermission gives false nothing starts and isRecording stays
            // false.
            if (isRecording) {
                recognizer.stop()
                isRecording = false
            } else if (Method.requestPermission(mActivity, PERMISSION_RECORD_AUDIO)) {
                setAllPlayerPause()
                recognizer.start(language)
                isRecording = true
            }
        }
        v.findViewById<ImageView>(R.id.img_listen).setOnClickListener(SetListenClickListener(this))
        v.findViewById<ImageView>(R.id.img_edit).setOnClickListener {
            setAllPlayerPause()
            stopRecognizer()
            showClassChooseDialog()
        }
        v.findViewById<ImageView>(R.id.img_dictionary).setOnClickListener {
            setAllPlayerPause()
            stopRecognizer()
            showDictionaryDialog()
        }
        v.findViewById<ImageView>(R.id.img_collection_sentence).setOnClickListener {
            val content = captionList[position].content
            // Passes the caption text as simple, original and selected text, with a fresh
            // collection flag on every tap.
            CaptionCollectionClickListener(Ref.BooleanRef(), it as ImageView, this, content, content, Ref.ObjectRef<String>().apply { element = content }).onClick(it)
        }
    }

    private fun changePosition(newPosition: Int) {
        // Out-of-range targets are ignored, so "last" on the first caption and "next" on the last
        // do nothing; from position 0, "last" gives -1 and returns.
        if (newPosition < 0 || newPosition >= captionList.size) return
        setAllPlayerPause()
        stopRecognizer()
        position = newPosition
        // Re-cueing moves the player to the new caption without starting playback.
        youtubePlayer?.cueVideo(Method.getYouTubeID(videoURL), captionList[position].time.toFloat())
        setCaption()
    }

    /** Shows the caption at position with its translation, counters and collection state. */
    private fun setCaption() {
        val v = requireView()
        val caption = captionList[position]
        // Clears the correct-word marks left from the previous caption.
        compareManager.resetCorrectIndexList()
        // Shown 1-based: position 4 of 10 captions reads "5/10".
        v.findViewById<TextView>(R.id.tv_position).text = "${position + 1}/${captionList.size}"
        v.findViewById<TextView>(R.id.tv_caption).text = if (isChineseSimple) caption.contentSimple else caption.content
        // Pinyin falls back to the caption text just set, so this line must follow the tv_caption
        // line.
        v.findViewById<TextView>(R.id.tv_caption_pinyin).text = setPinyin(v.findViewById<TextView>(R.id.tv_caption).text)
        v.findViewById<TextView>(R.id.tv_translation).text = getTranslation()
        // Collection state is matched on the original content, even when simplified text is shown.
        v.findViewById<ImageView>(R.id.img_collection_sentence).setImageResource(if (collectionCaptionList.contains(caption.content)) R.drawable.voc_collection else R.drawable.voc_collection_before)
        v.findViewById<TextView>(R.id.tv_result).text = ""
        v.findViewById<TextView>(R.id.tv_rate).text = ""
        setCount()
        setRecord(totalRecordCount)
    }

    /**
     * Priority: a non-empty user edit for this index, else the sub caption at the same index, else
     * the no_caption string.
     */
    private fun getTranslation(): String =
        editSubCaptionList.firstOrNull { it.postion == position && it.caption.isNotEmpty() }?.caption
            ?: if (subCaptionList.size > position) subCaptionList[position].content else getString(R.string.no_caption)

    private fun setCount() {
        requireView().findViewById<TextView>(R.id.tv_count).text = getString(R.string.count_correct, captionList[position].correctCount)
        // Shows this language's total and, on a second line, the total across all languages.
        requireView().findViewById<TextView>(R.id.tv_total_correct_count).text = "${getString(R.string.count_total_correct)}：$totalCorrectCount\n[${getString(R.string.all)}] ${getString(R.string.count_total_correct)}：$allLanguageCorrectCount"
    }

    fun setRecord(count: Int) {
        requireView().findViewById<TextView>(R.id.tv_record_count).text = getString(R.string.echo_method_accumulate_practice_sentences, count)
    }

    /** Pinyin line of a Chinese caption, empty for other languages. */
    fun setPinyin(text: CharSequence): CharSequence {
        // Non-Chinese languages get an empty pinyin line. A Chinese caption without pinyin entries
        // shows its own text instead.
        if (!language.contains("zh")) return ""
        // Each pinyin entry is split into syllables, and all syllables are joined with single
        // spaces.
        val pinyin = captionList[position].pinyinList.flatMap { it.pinyinSplit.asList() }.joinToString(" ") { it.pinyin }
        return if (pinyin.isNotEmpty()) pinyin else text
    }

    /** Switches between the recording hint (false) and the scored result (true). */
    fun setRecorderView(isShowResult: Boolean) {
        // Calls made after the view is gone do nothing.
        val v = view ?: return
        // INVISIBLE keeps the result's space in the layout, so nothing shifts when the result
        // appears.
        val resultVisibility = if (isShowResult) View.VISIBLE else View.INVISIBLE
        v.findViewById<TextView>(R.id.tv_result).visibility = resultVisibility
        v.findViewById<TextView>(R.id.tv_rate).visibility = resultVisibility
        v.findViewById<View>(R.id.pb_rate).visibility = resultVisibility
        v.findViewById<TextView>(R.id.tv_recording).visibility = if (isShowResult) View.GONE else View.VISIBLE
    }

    /** 85 % or more counts as correct (status 1), anything lower is status 2. */
    fun recordPracticeCount(rate: Int) {
        val caption = captionList[position]
        // Example: a rate of 85 or 90 is correct, sends status 1 and adds to correctCount. A rate
        // of 84 sends status 2, and only practiceCount rises.
        val isCorrect = rate >= 85
        DataManager.getInstance().doStudyVocabularySpeechRecord(StudyVocabularySpeechRecordReq("", if (isCorrect) 1 else 2, videoID, caption.content, rate))
        caption.practiceCount += 1
        if (isCorrect) caption.correctCount += 1
        // Totals rise only on a caption's first correct answer and only when it was not already
        // accomplished, so repeating a caption cannot inflate them.
        if (isCorrect && caption.correctCount == 1 && caption.pronounceAccomplish == 0) {
            totalCorrectCount += 1
            allLanguageCorrectCount += 1
        }
        setCount()
    }

    /** Stops listening once the recognizer has run this long without an end of speech. */
    fun startTimer() {
        // Cancelling first keeps only one timeout pending.
        cancelTimer()
        timer = Timer(true)
        timerTask = object : TimerTask() {
            override fun run() {
                // TimerTask runs on the timer's thread, so the stop is posted to the UI thread. It
                // is skipped when recording has already ended.
                mActivity.runOnUiThread { if (isRecording) recognizer.stop() }
            }
        }
        // Timer(true) uses a daemon thread; the task fires once, after 10 seconds.
        timer?.schedule(timerTask, 10000)
    }

    fun cancelTimer() {
        timerTask?.cancel()
        // A cancelled Timer cannot schedule again, so both fields are cleared and startTimer
        // builds new ones.
        timer?.cancel()
        timer?.purge()
        timerTask = null
        timer = null
    }

    fun setAllPlayerPause() {
        try {
            // The player is paused only while it is playing. An exception is sent to the exception
            // log unless its text equals errorString, and it is never rethrown.
            if (ttsManager?.isSpeaking == true) ttsManager?.stopSpeaking()
            if (isRemotePlaying) youtubePlayer?.pause()
        } catch (e: Exception) {
            if (errorString != e.toString()) {
                DataManager.getInstance().doExceptionLog(ExceptionLogReq("YouTubeSpeechFragment_setAllPlayerPause", e.toString()))
            }
            e.printStackTrace()
        }
    }

    fun stopRecognizer() {
        // Does nothing when not recording. Otherwise isRecording is cleared, and cancel discards
        // the current attempt instead of ending it with a result.
        if (isRecording) {
            isRecording = false
            recognizer.cancel()
            cancelTimer()
        }
    }

    fun speakText(language: String, text: String, rate: Float = 0.8f, isReset: Boolean = false) {
        // The engine is created on first use and rebuilt on isReset. Rate, language and text are
        // applied in initSuccess, once the engine reports it is ready.
        if (ttsManager == null || isReset) {
            ttsManager?.releaseSpeaker()
            ttsManager = TextToSpeechManager(mActivity, object : TextToSpeechManager.SpeakerListener {
                override fun initSuccess() {
                    ttsManager?.setSpeechRate(rate)
                    ttsManager?.setLanguage(language)
                    // A result of 4 asks the activity to install the language, except on a
                    // rebuild.
                    if (ttsManager?.speakText(text) == 4 && !isReset) (mActivity as? YouTubeActivity)?.installTtsLanguage(language)
                }
            })
        } else {
            ttsManager?.stopSpeaking()
            ttsManager?.setSpeechRate(rate)
            ttsManager?.setLanguage(language)
            // With an existing engine, 0 means nothing more to do. A result of 4 also asks for the
            // language install, and both 4 and any other result rebuild the engine with empty text
            // at rate 1.
            when (ttsManager?.speakText(text)) {
                0 -> {
                }
                4 -> {
                    (mActivity as? YouTubeActivity)?.installTtsLanguage(language)
                    speakText(language, "", 1f, true)
                }
                else -> speakText(language, "", 1f, true)
            }
        }
    }

    /** The caption and its translation, with the entry to edit them. */
    fun showClassChooseDialog() {
        // The user's edited caption is preferred over the original.
        val caption = captionList[position].contentUserEdit.ifEmpty { captionList[position].content }
        val translation = getTranslation()
        DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_caption_class)?.let {
            it.findViewById<TextView>(R.id.tv_origin).text = caption
            it.findViewById<TextView>(R.id.tv_edit).text = translation
            // The translation line is hidden when captions and translations share a language.
            it.findViewById<TextView>(R.id.tv_edit).visibility = if (language == subCaptionLanguage) View.GONE else View.VISIBLE
            it.findViewById<ImageView>(R.id.img_editCaption).setOnClickListener(ClassChooseClickListener(caption, translation, this))
        }
    }

    fun showUserEditDialog(caption: String, translation: String, isSameLanguage: Boolean) {
        val dialog = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_translation_edit, true) ?: return
        val edCaption = dialog.findViewById<EditText>(R.id.ed_caption)
        val edTranslation = dialog.findViewById<EditText>(R.id.ed_translation)
        val tvOrigin = dialog.findViewById<TextView>(R.id.tv_origin)
        val tvTranslation = dialog.findViewById<TextView>(R.id.tv_edit)
        val clEditLayout = dialog.findViewById<ConstraintLayout>(R.id.cl_edit_layout)
        val clCaption = dialog.findViewById<ConstraintLayout>(R.id.cl_caption)
        // Same-language mode hides the whole translation editor, leaving only the caption
        // editable.
        if (isSameLanguage) {
            dialog.findViewById<ConstraintLayout>(R.id.cl_edit).visibility = View.GONE
        } else {
            edTranslation.setText(translation)
            edTranslation.setOnTouchListener(TranslationEditTouchListener(tvOrigin, edCaption, clCaption, tvTranslation, edTranslation, clEditLayout, this, isSameLanguage, translation, caption))
            // Without sub captions the translation reset button is hidden.
            if (subCaptionList.isEmpty())
                dialog.findViewById<ImageView>(R.id.img_translation_return).visibility = View.GONE
            else
                dialog.findViewById<ImageView>(R.id.img_translation_return).setOnClickListener(TranslationResetClickListener(edTranslation, this, isSameLanguage, translation, caption))
            dialog.findViewById<ImageView>(R.id.img_google).setOnClickListener(TranslateEditClickListener(edCaption, edTranslation, this, isSameLanguage, translation, caption))
        }
        edCaption.setText(caption)
        edCaption.setOnTouchListener(OriginEditTouchListener(tvTranslation, edTranslation, clEditLayout, tvOrigin, edCaption, clCaption, this, isSameLanguage, translation, caption))
        dialog.findViewById<ImageView>(R.id.img_caption_return).setOnClickListener(ResetCaptionClickListener(edCaption, this, isSameLanguage, translation, caption))
        dialog.findViewById<TextView>(R.id.tv_ok).setOnClickListener(SaveCaptionClickListener(edCaption, edTranslation, this, isSameLanguage, translation, caption))
        // Every listener receives the caption and translation as they were when the dialog opened.
        dialog.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(CancelDialogClickListener)
    }

    /** Keeps one edit per caption and sends it only when the caption or translation changed. */
    fun setUserEdit(editCaption: String, editTranslation: String, isSameLanguage: Boolean) {
        val item = captionList[position]
        var isChanged = false
        // Empty input keeps the current text: the previous user edit, else the original.
        val caption = editCaption.ifEmpty { item.contentUserEdit.ifEmpty { item.content } }
        if (item.contentUserEdit != caption) {
            item.contentUserEdit = caption
            isChanged = true
        }
        // The no_caption placeholder is stripped, so it is never stored as a translation.
        val translation = editTranslation.ifEmpty { getTranslation().replace(getString(R.string.no_caption), "") }
        val edit = editSubCaptionList.find { it.postion == position }
        // An existing edit is updated in place. A new one is added only when there is no sub
        // caption at this index or its text differs, so an unchanged translation creates no entry.
        if (edit != null) {
            if (edit.caption != translation) {
                edit.caption = translation
                isChanged = true
            }
        } else if (subCaptionList.size <= position || subCaptionList[position].content != translation) {
            editSubCaptionList.add(YouTubeActivity.UserEditTranslation(position, translation))
            isChanged = true
        }
        if (isChanged) {
            // Sends language 0 in same-language mode, else the index of subCaptionLanguage, with
            // the current time in milliseconds as text. setCaption then shows the edit.
            DataManager.getInstance().doVideoEdit(VideoEditReq(if (isSameLanguage) 0 else Method.getLanguageIndex(subCaptionLanguage), System.currentTimeMillis().toString(), videoID, item.content, caption, translation))
            setCaption()
        }
    }

    /** Looks up the part of the caption the user selects. */
    private fun showDictionaryDialog() {
        val caption = captionList[position]
        val originText = caption.content
        // Falls back to the original when no simplified text exists.
        val simpleText = caption.contentSimple.ifEmpty { originText }
        DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_caption_dictionary)?.let {
            val tvCaption = it.findViewById<TextView>(R.id.tv_caption)
            val tvSelect = it.findViewById<TextView>(R.id.tv_select)
            val imgCollection = it.findViewById<ImageView>(R.id.img_collection)
            // Created for each dialog and shared by the three listeners below, so the query's
            // selection and the collection state reach the speaker and collection buttons.
            val isCaptionCollection = Ref.BooleanRef()
            val contentSelect = Ref.ObjectRef<String>().apply { element = "" }
            tvCaption.text = if (isChineseSimple) simpleText else originText
            tvCaption.setTextIsSelectable(true)
            tvCaption.customSelectionActionModeCallback = SelectionActionModeCallback()
            it.findViewById<TextView>(R.id.tv_query).setOnClickListener(CaptionSelectionClickListener(tvCaption, it.findViewById<Group>(R.id.group_result), it.findViewById(R.id.tv_hint), tvSelect, it.findViewById(R.id.tv_result), isCaptionCollection, imgCollection, this, simpleText, originText, contentSelect))
            it.findViewById<ImageView>(R.id.img_speaker).setOnClickListener(SpeakClickListener(tvSelect, this, simpleText, originText, contentSelect))
            imgCollection.setOnClickListener(CaptionCollectionClickListener(isCaptionCollection, imgCollection, this, simpleText, originText, contentSelect))
        }
    }

    /** Reports the uploaded shadow recording of the caption at position when the upload began. */
    inner class AudioUploadListener(context: Context) : Uploader.Companion.UploadListener(context, false), TransferListener {
        private val content = captionList[position].content

        override fun onStateChanged(id: Int, state: TransferState) {
            super.onStateChanged(id, state)
            // COMPLETED sends status 6 with this.url, and FAILED shows a toast. Every other state
            // is ignored.
            when (state) {
                TransferState.COMPLETED -> {
                    val req = StudyVocabularySpeechRecordReq("", 6, videoID, content, 0, this.url)
                    DataManager.getInstance().doStudyVocabularySpeechRecord(req)
                }
                TransferState.FAILED -> Toast.makeText(mActivity, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show()
                else -> {
                }
            }
        }
    }
}
