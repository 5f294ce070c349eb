/*
 * Runs a per-caption quiz for a video. The learner either spells the caption, typing it into one
 * box per character, or says it aloud, and speech recognition scores the result. onCreate reads
 * captions, the starting position and the counters from the arguments bundle. onActivityCreated
 * then builds the schedule grid adapter, the recognizer and the embedded YouTube player, wires the
 * buttons and draws the status views. The shared cursor `position` is read by the arrows, the
 * grid, the player's auto-pause and both scoring paths; each score updates the caption counters,
 * sends a quiz record through DataManager and calls setInfo to redraw. Server replies come back
 * through update, which re-enables spelling submission, syncs the collection lists and stores the
 * last logged error reason.
 */
package lab.italkutalk.fragment.video

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import java.util.Observable
import java.util.SortedMap

import kotlin.jvm.internal.Ref
import lab.italkutalk.R
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.adapter.TestScheduleAdapter
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.exception.ExceptionLogRes
import lab.italkutalk.data.video.StudyQuizRecordReq
import lab.italkutalk.data.video.StudyQuizRecordRes
import lab.italkutalk.data.video.VideoCaptionCollectionRes
import lab.italkutalk.data.video.VideoDetailRes.Caption
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.helper.alphaAnimation
import lab.italkutalk.helper.getPixel
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.manager.SpeechRecognizerManager
import lab.italkutalk.manager.StringCompareManager
import lab.italkutalk.manager.TextToSpeechManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.PERMISSION_RECORD_AUDIO

/**
 * Extends ObserverFragment so that update() receives the reply objects for collection changes,
 * quiz records and exception logs.
 */
class VideoTestFragment : ObserverFragment() {

    /**
     * Turned into a YouTube id and loaded once the player reports ready.
     */
    private lateinit var videoURL: String
    /**
     * Sent with every StudyQuizRecordReq, for both spelling and pronunciation.
     */
    internal lateinit var videoID: String
    private var audioUrl = ""
    internal var language = ""
    private var subCaptionLanguage = ""
    /**
     * Replaced by a fresh instance each time resetRecognizer runs. Code that holds the recognizer
     * must not keep an old reference.
     */
    private lateinit var recognizer: SpeechRecognizerManager
    /**
     * Index into captionList of the caption under test. setScheduleStatus and both scoring paths
     * index captionList with it, so it must stay within 0 until captionList.size; changeTopic
     * clamps it there.
     */
    var position: Int = 0
    /**
     * The same list instance is handed to TestScheduleAdapter. Changes to the practice counters on
     * its Caption objects are therefore seen by the grid after notifyDataSetChanged.
     */
    internal val captionList: ArrayList<Caption> = arrayListOf()
    /**
     * Read at the same index as captionList in the translate dialog, so it is expected to line up
     * one to one with the main captions.
     */
    private val subCaptionList: ArrayList<Caption> = arrayListOf()
    private lateinit var pinyinMode: PinyinMode
    /**
     * Screen size in pixels, filled in onActivityCreated. It is the basis for the grid cell size,
     * the tab widths and how many spelling boxes fit on a row.
     */
    private var vWidth = 0
    private var vHeight = 0
    /**
     * Stays null until onReady. Every use either null-checks it or uses safe calls.
     */
    internal var youtubePlayer: YouTubePlayer? = null
    private val tracker = YouTubePlayerTracker()
    internal lateinit var adapter: TestScheduleAdapter
    private val vocabularyIDList = arrayListOf<String>()
    private val collectionCaptionList = arrayListOf<String>()
    /**
     * Shown in the pronunciation result text and raised there at most once per caption, only when
     * that caption's correctCount is 0.
     */
    var totalCorrectCount = 0
    var allLanguageCorrectCount = 0
    private var totalRecordCount = 0
    /**
     * These defaults apply until onActivityCreated reads the learning language from shared
     * preferences. The code sets the recognizer locale and chooses between the single-box layout
     * and the per-letter layout from it.
     */
    internal var languageCode = "en"
    internal var languageNum = 2
    /**
     * True while the recognizer is listening. The stop button in the record dialog and
     * stopRecognizer use it to choose between start, stop and cancel.
     */
    private var isRecording = false
    private lateinit var tv_record_dialog: TextView
    /**
     * hint, tvSentenceDialog and tvPercentDialog carry one scoring result to
     * showAiRecordResultDialog, which shows them and then clears them.
     */
    internal lateinit var hint: SpannableStringBuilder
    internal var tvSentenceDialog = ""
    internal var tvPercentDialog = ""
    internal var thisMode = 0 // 0:拼字 1:發音
    private lateinit var img_stop: ImageView
    internal var ttsManager: TextToSpeechManager? = null
    /**
     * Blocks a second spelling submission until the StudyQuizRecordRes reply arrives in update and
     * sets it back to true.
     */
    internal var btnSolutionClick = true
    internal var callbackListener: CallbackListener? = null
    internal var nowEditPosition = 0
    /**
     * A nonzero value overrides the subtitle and app language as the translation target.
     */
    private var translatedLanguage = 0
    /**
     * Pronunciation pass mark in percent, compared against the recognizer score.
     */
    private var quizPronunceState = 0
    /**
     * Set by player state changes and also toggled by the repeat button. It decides whether
     * pausing is needed.
     */
    private var isRemotePlaying = false
    /**
     * Becomes true on the first PLAYING state. Until then the repeat button only shows a loading
     * toast.
     */
    private var isRemoteResourceReady = false
    /**
     * Records which tab the grade popup currently sits under, so a tap on the same tab does not
     * move or relabel it again.
     */
    private var isTestGradeLeft = true
    var popup = false
    internal var isChineseSimple = false
    internal lateinit var compareManager: StringCompareManager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // CaptionList must be non-empty, because element 0 is read to check the type before
            // the unchecked cast. The sub list below guards its size first.
            var list = it.getSerializable("CaptionList") as ArrayList<*>
            if (list[0] is Caption) {
                captionList.addAll(list as ArrayList<Caption>)
            }
            list = it.getSerializable("SubCaptionList") as ArrayList<*>
            if (list.size > 0) {
                if (list[0] is Caption) {
                    subCaptionList.addAll(list as ArrayList<Caption>)
                }
            }

            language = it.getString("CaptionLanguage") ?: ""
            position = it.getInt("Position")
            videoID = it.getString("VideoID") ?: ""
            videoURL = it.getString("VideoURL") ?: ""
            audioUrl = it.getString("Url") ?: ""
            // The two-argument getString returns "" when the key is absent.
            subCaptionLanguage = it.getString("SubCaptionLanguage", "")
            translatedLanguage = it.getInt("TranslatedLanguage")
            allLanguageCorrectCount = it.getInt("AllLanguageCorrectCount")
            // This return leaves only the let block when the list is missing.
            // The keys read below then keep their defaults.
            vocabularyIDList.addAll(it.getStringArrayList("VocabularyIDList") ?: return@let)
            collectionCaptionList.addAll(it.getStringArrayList("CollectionList") ?: return@let)
            totalCorrectCount = it.getInt("TotalCorrectCount")
            totalRecordCount = it.getInt("TotalRecordCount")
            isChineseSimple = it.getBoolean("IsChineseSimple")
            // A stored 0 means "not set" and becomes the pass mark 85. Otherwise the float is
            // truncated, so 72.9 gives 72.
            quizPronunceState = if (it.getFloat("QuizPronunceState").toInt() == 0) 85 else it.getFloat("QuizPronunceState").toInt()
        }
        // This must come after the let block, because language is only assigned inside it.
        compareManager = StringCompareManager(language)
        (mActivity as? YouTubeActivity)?.setOrientation(false)
    }

    fun setCallbackListener(l: CallbackListener) {
        callbackListener = l
    }

    interface CallbackListener {
        fun practicePosition(position: Int)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video_test, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Learning language from preferences, defaulting to 2 when they are unavailable.
        // languageCode is derived from it through Method.getLanguageCode.
        languageNum = DataManager.getInstance().sp?.learningLanguage ?: 2
        languageCode = Method.getLanguageCode(languageNum)
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar)
            .setTitle(getString(R.string.test))
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar)
            .setImage(1, R.drawable.setting)//setting

        val displayMetrics = DisplayMetrics()
        mActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        vWidth = displayMetrics.widthPixels
        vHeight = displayMetrics.heightPixels

        // The adapter starts in status 0 and highlights the current position. A grid tap moves the
        // shared cursor, closes the grade popup and any dialog, and redraws.
        adapter = TestScheduleAdapter(mActivity, captionList)
        adapter.numberPosition = position
        adapter.status = 0
        adapter.setTestScheduleAdapterListener(object : TestScheduleAdapter.TestScheduleAdapterListener {
            override fun onTestScheduleClick(positionClick: Int) {
                position = positionClick
                adapter.numberPosition = position
                adapter.notifyDataSetChanged()
                closePopup()
                setInfo()
            }
        })

        // Cell size for the six-column grid. On a 1080 by 1920 screen a cell is (1080 × 0.9 × 0.9
        // / 6) = 145 pixels wide and (1920 × 0.45 / 6) = 144 pixels high.
        val adapterWidth = (vWidth * 0.9 * 0.9 / 6).toInt()
        val adapterHeight = (vHeight * 0.45 / 6).toInt()

        adapter.vWidth = adapterWidth
        adapter.vHeight = adapterHeight

        // The stored mode is used as an index into the three enum values, so it has to be 0, 1 or
        // 2.
        pinyinMode = PinyinMode.values()[(DataManager.getInstance().sp?.getCaptionPinyinMode(language)
            ?: 0)]

        // setInfo runs last because it reads captionList[position] and writes into views that must
        // already exist. The recognizer is created before the listeners that start it.
        initRecognizer()
        initYoutubePlayer()
        setListener()
        setTotalSentence()
        setInfo()
    }


    /**
     * Releases the recognizer and the speech engine, and pauses the player if it is playing. Then
     * it reports the final position through callbackListener so the host can resume from the same
     * caption.
     */
    override fun onDestroy() {
        try {
            recognizer.cancel()
            recognizer.destroy()
        } catch (e: Exception) {
            // An exception is only logged to the server when its text differs from the last error
            // reason the server returned, which keeps the same failure from being reported over
            // and over.
            if (errorString != e.toString()) {
                DataManager.getInstance()
                    .doExceptionLog(ExceptionLogReq("VideoTestFragment_onDestroy", e.toString()))
            }
            e.printStackTrace()
        }
        if (ttsManager != null) {
            ttsManager?.releaseSpeaker()
        }
        if (youtubePlayer != null) {
            if (isRemotePlaying) {
                youtubePlayer?.pause()
            }
        }
        callbackListener?.practicePosition(position)
        super.onDestroy()
    }

    private fun initYoutubePlayer() {
        // The player view is registered as a lifecycle observer before initialize, so it follows
        // the fragment's lifecycle.
        lifecycle.addObserver(requireView().findViewById<YouTubePlayerView>(R.id.youtube_player))
        requireView().findViewById<YouTubePlayerView>(R.id.youtube_player)
            .initialize(object : AbstractYouTubePlayerListener() {
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    youtubePlayer = youTubePlayer
                    youtubePlayer?.addListener(tracker)
                    // The whole video loads from 0 seconds. The PLAYING handler below pauses it at
                    // once, and playback afterwards is driven by seekTo from the repeat button.
                    youTubePlayer.loadVideo(Method.getYouTubeID(videoURL), 0F)
                    Method.logE("youtubePlayer", "onReady")
                }

                override fun onStateChange(
                    youTubePlayer: YouTubePlayer,
                    state: PlayerConstants.PlayerState
                ) {
                    Method.logE("youtubePlayer", "${state.name}")
                    when (state) {
                        PlayerConstants.PlayerState.PLAYING -> {
                            isRemotePlaying = true
                            Method.logE("youtubePlayer", "播放")
                            // The first PLAYING state only marks the stream as ready and pauses
                            // it, so the video is buffered without playing until the learner asks
                            // for it.
                            if (!isRemoteResourceReady) {
                                isRemoteResourceReady = true
                                youtubePlayer?.pause()
                            }
                        }
                        PlayerConstants.PlayerState.PAUSED -> {
                            isRemotePlaying = false
                            requireView().findViewById<ImageView>(R.id.img_repeat)
                                ?.setImageResource(R.drawable.repeat2)
                            Method.logE("youtubePlayer", "暫停")
                        }
                        PlayerConstants.PlayerState.ENDED -> {
                            isRemotePlaying = false
                            requireView().findViewById<ImageView>(R.id.img_repeat)
                                ?.setImageResource(R.drawable.repeat2)
                            Method.logE("youtubePlayer", "結束")
                        }
                        else -> {
                        }
                    }
                }

                override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {
                    Method.logE("youtubePlayer", "onVideoId")
                }

                override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
                    Method.logE("youtubePlayer", "sec: $second")
                    // nextPos is an Int for every caption except the last, where it is the Boolean
                    // true. For the last caption nextCaptionTime is then null and playback is
                    // never auto-paused.
                    val nextPos = if (position == captionList.size - 1) {
                        true
                    } else {
                        position + 1
                    }
                    val nextCaptionTime = if (nextPos is Int) {
                        captionList[nextPos].time.toLong()
                    } else {
                        null
                    }
                    // Pauses once playback is more than one second past the start of the next
                    // caption. For example, with position 3 and caption 4 starting at 12, it
                    // pauses when second exceeds 13.
                    if (nextCaptionTime is Long && (second > nextCaptionTime + 1)) {
                        requireView().findViewById<ImageView>(R.id.img_repeat)
                            ?.setImageResource(R.drawable.repeat2)
                        youTubePlayer.pause()
                        Method.logE("mediaPlayer", "暫停")
                    }
                }

                override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
                    Toast.makeText(mActivity, getString(R.string.player_problem_try_again), Toast.LENGTH_SHORT).show()
                    Method.logE("youtubePlayer", "error: ${error.name}")

                }
            }, true)
    }

    private fun setListener() {
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar)
            .setImage(1, R.drawable.setting)?.setOnClickListener {
                DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_speak_rate_setting)
                    ?.let { dialog ->
                        val seekbar = dialog.findViewById<SeekBar>(R.id.seekbar)
                        val speakRate = dialog.findViewById<TextView>(R.id.tv_speed_rate)
                        val speedReset = dialog.findViewById<TextView>(R.id.btn_default)
                        val speedDefault = dialog.findViewById<TextView>(R.id.btn_recommend)
                        // A missing or zero rate falls back to 0.1. The seekbar works in
                        // hundredths, so 0.1 becomes progress 10 and the label "0.1".
                        var rate = DataManager.getInstance().sp?.speakRate ?: 0.1f
                        if (rate == 0f) {
                            rate = 0.1f
                        }
                        var rateValue = (rate * 100).toInt()
                        seekbar.progress = rateValue
                        speakRate.text = (rateValue.toFloat() / 100).toString()
                        // Moving the seekbar only updates rateValue and the label. The reset
                        // button hands the current rateValue, wrapped in an IntRef, to
                        // RateConfirmListener.
                        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                                rateValue = seekbar.progress
                                speakRate.text = (rateValue.toFloat() / 100).toString()
                            }

                            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                            }

                            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                            }
                        })
                        speedReset.setOnClickListener {
                            RateConfirmListener(Ref.IntRef().apply { element = rateValue }).onClick(it)
                        }
                        // This button only closes the dialog, without applying rateValue.
                        speedDefault.setOnClickListener {
                            DialogManager.getInstance().dismissAll()
                        }
                    }
            }

        // The schedule text and the list area both open the grid dialog, then redraw the status.
        requireView().findViewById<TextView>(R.id.tv_schedule).setOnClickListener {
            showTestScheduleDialog()
            setInfo()
        }
        requireView().findViewById<ConstraintLayout>(R.id.ll_list).setOnClickListener {
            showTestScheduleDialog()
            setInfo()
        }
        requireView().findViewById<ImageView>(R.id.img_nextOne).setOnClickListener {
            changeTopic(true)
        }
        requireView().findViewById<ImageView>(R.id.img_lastOne).setOnClickListener {
            changeTopic(false)
        }
        // Playback, speech and any running recognition are stopped before the translation dialog
        // opens.
        requireView().findViewById<ImageView>(R.id.img_translate).setOnClickListener {
            setAllPlayerPause()
            stopRecognizer()
            showGoogleTranslateDialog()
        }

        requireView().findViewById<ConstraintLayout>(R.id.cl_spell).setOnClickListener {
            setAllPlayerPause()
            showSpellTestDialog()
        }
        // A new recognizer is built before each attempt. Recording starts and the dialog opens
        // only when Method.requestPermission reports that audio recording is allowed.
        requireView().findViewById<ConstraintLayout>(R.id.cl_pronunce).setOnClickListener {
            resetRecognizer()
            setAllPlayerPause()
            if (Method.requestPermission(mActivity, PERMISSION_RECORD_AUDIO)) {
                recognizer.start(languageCode)
                isRecording = true
                showAiRecordDialog()
            }
        }
        // Reads the caption aloud at the stored speech rate, using the same 0.1 fallback as the
        // settings dialog.
        requireView().findViewById<ImageView>(R.id.img_googleSlow).setOnClickListener {
            setAllPlayerPause()
            stopRecognizer()
            var rate = DataManager.getInstance().sp?.speakRate ?: 0.1f
            if (rate == 0f) {
                rate = 0.1f
            }
            speakText(language, captionList[position].content, rate)
        }
        // Repeat toggles playback of the current caption. Starting always seeks to the caption's
        // start time first, and onCurrentSecond later pauses it after the next caption begins.
        requireView().findViewById<ImageView>(R.id.img_repeat).setOnClickListener {
            setAllPlayerPause()
            stopRecognizer()
            if (youtubePlayer != null && isRemoteResourceReady) {
                if (isRemotePlaying) {
                    youtubePlayer?.pause()
                } else {
                    val req = captionList[position].time.toFloat()
                    youtubePlayer?.seekTo(req)
                    youtubePlayer?.play()
                    requireView().findViewById<ImageView>(R.id.img_repeat)?.setImageResource(R.drawable.repeat_stop)
                }
                // The flag is flipped at once rather than waiting for the player's state callback,
                // so the next tap goes the other way right away.
                isRemotePlaying = !isRemotePlaying
            } else {
                Toast.makeText(mActivity, getString(R.string.sound_source_loading_wait), Toast.LENGTH_SHORT).show()
            }
        }
        requireView().findViewById<LinearLayout>(R.id.ll_spell).setOnClickListener {
            testGradeStatus(0)// 0:拼字 1:發音
        }
        requireView().findViewById<LinearLayout>(R.id.ll_pronounce).setOnClickListener {
            testGradeStatus(1)// 0:拼字 1:發音
        }
        requireView().findViewById<View>(R.id.view_backClick).setOnClickListener {
            closePopup()
        }
    }

    /**
     * Hides the grade popup, its pointer and the click-catching backdrop, then dismisses any open
     * dialog.
     */
    fun closePopup() {
        requireView().findViewById<View>(R.id.view_backClick).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.img_pinyin_tr).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.cl_spelling).visibility = View.GONE
        DialogManager.getInstance().dismissAll()
    }

    /**
     * Failures are logged with the same duplicate check as onDestroy, so a player or speech error
     * never escapes a click handler.
     */
    private fun setAllPlayerPause() {
        try {
            if (ttsManager != null) {
                if (ttsManager?.isSpeaking == true) {
                    ttsManager?.stopSpeaking()
                }
            }

            if (youtubePlayer != null) {
                if (isRemotePlaying) {
                    youtubePlayer?.pause()
                }
            }
        } catch (e: Exception) {
            if (errorString != e.toString()) {
                DataManager.getInstance()
                    .doExceptionLog(ExceptionLogReq("VideoTestFragment_setAllPlayerPause", e.toString()))
            }
            e.printStackTrace()
        }
    }

    /**
     * Cancels only an attempt that is running, so calling it when idle has no effect.
     */
    private fun stopRecognizer() {
        if (isRecording) {
            isRecording = false
            recognizer.cancel()
        }
    }


    /**
     * Moves one caption forward or back, clamped at both ends; at the first or last caption a tap
     * changes nothing but the redraw. The comparison state is cleared so the old caption's matches
     * do not carry over.
     */
    private fun changeTopic(nextOne: Boolean) {
        setAllPlayerPause()
        stopRecognizer()
        compareManager.resetCorrectIndexList()
        if (nextOne) {
            if (position < captionList.size - 1) {
                position++
            }
        } else {
            if (position > 0) {
                position--
            }
        }
        setInfo()
        adapter.numberPosition = position
        adapter.notifyDataSetChanged()
    }

    /**
     * Handles only replies whose status is 0, and applies each on the UI thread because it touches
     * views or lists that UI code also reads.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is VideoCaptionCollectionRes) {// 搜藏API更新
            if (arg.status == 0) {
                mActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        // Collection mode 1 adds every returned caption and its vocabulary id; any
                        // other mode removes them. remove drops only the first equal entry.
                        val isAdd = arg.result.mode == 1

                        arg.result.info.forEach {
                            if (isAdd) {
                                collectionCaptionList.add(it.caption)
                                vocabularyIDList.add(it.vocabularyID)
                            } else {
                                collectionCaptionList.remove(it.caption)
                                vocabularyIDList.remove(it.vocabularyID)
                            }
                        }
                    }
                })
            }
        } else if (arg is StudyQuizRecordRes) {// 更新
            if (arg.status == 0) {
                mActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        btnSolutionClick = true
                        setInfo()
                    }
                })
            }
        } else if (arg is ExceptionLogRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        this@VideoTestFragment.errorString = arg.result.errorReason
                    }
                })
            }
        }
    }

    internal var errorString = ""

    /**
     * The first call, or any call with isReset, builds a new TextToSpeechManager, and the text is
     * spoken only in its initSuccess callback. Later calls reuse the engine, so settings and text
     * apply at once.
     */
    fun speakText(language: String, text: String, rate: Float = 0.8f, isReset: Boolean = false, isCheck: Boolean = false) {
        if (ttsManager == null || isReset) {
            ttsManager?.releaseSpeaker()
            ttsManager = TextToSpeechManager(mActivity,
                object : TextToSpeechManager.SpeakerListener {
                    override fun initSuccess() {
                        ttsManager?.setSpeechRate(rate)
                        ttsManager?.setLanguage(language)
                        // Return code 4 asks the activity to install the language. isCheck
                        // suppresses that prompt when this rebuild was itself triggered by code 4,
                        // so the learner is not prompted twice.
                        if (ttsManager?.speakText(text) == 4) {
                            if (!isCheck) {
                                (mActivity as? YouTubeActivity)?.installTtsLanguage(language)
                            }
                        }
                    }
                }
            )
        } else {
            ttsManager?.stopSpeaking()
            ttsManager?.setSpeechRate(rate)
            ttsManager?.setLanguage(language)
            val result = ttsManager?.speakText(text)
            // 0 needs no further action. 4 prompts for installation and rebuilds with an empty
            // text; any other result rebuilds with an empty text and rate 1.
            when (result) {
                4 -> {
                    (mActivity as? YouTubeActivity)?.installTtsLanguage(language)
                    speakText(language, "", 1f, true, true)
                }
                0 -> {
                }
                else -> {
                    speakText(language, "", 1f, true)
                }
            }
        }
    }

    /**
     * Both total labels show the caption count.
     */
    private fun setTotalSentence() {
        requireView().findViewById<TextView>(R.id.tv_test1).text = captionList.size.toString()
        requireView().findViewById<TextView>(R.id.tv_test2).text = captionList.size.toString()

    }

    internal fun setInfo() {
        setStatus()
        setScheduleStatus()
    }

    /**
     * A caption counts as unpracticed at 0 attempts and as trained at more than 0; trained
     * captions with at least one success are also counted correct. Negative counters fall into
     * neither group.
     */
    private fun setStatus() {
        var unpracticeSpell = 0
        var trainedSpell = 0
        var correctSpell = 0
        var unpracticePronunce = 0
        var trainedPronunce = 0
        var correctPronunce = 0

        captionList.forEach { caption ->
            if (caption.spellPractice == 0) {
                unpracticeSpell++
            } else if (caption.spellPractice > 0) {
                trainedSpell++
                if (caption.spellAccomplish > 0) {
                    correctSpell++
                }
            }
            if (caption.pronouncePractice == 0) {
                unpracticePronunce++
            } else if (caption.pronouncePractice > 0) {
                trainedPronunce++
                if (caption.pronounceAccomplish > 0) {
                    correctPronunce++
                }
            }
        }

        requireView().findViewById<TextView>(R.id.tv_spell_unpractice).text = unpracticeSpell.toString()
        requireView().findViewById<TextView>(R.id.tv_spell_trained).text = trainedSpell.toString()
        requireView().findViewById<TextView>(R.id.tv_spell_correct).text = correctSpell.toString()
        requireView().findViewById<TextView>(R.id.tv_pronounce_unpractice).text = unpracticePronunce.toString()
        requireView().findViewById<TextView>(R.id.tv_pronounce_trained).text = trainedPronunce.toString()
        requireView().findViewById<TextView>(R.id.tv_pronounce_correct).text = correctPronunce.toString()
    }

    /**
     * The colour rule for the current caption: pink when neither skill has an attempt, black when
     * both have an attempt and a success, blue for every mix in between. The two icons follow the
     * same rule for each skill on its own.
     */
    private fun setScheduleStatus() {
        val spanColor: ForegroundColorSpan
        val statusString: String
        val spannable = SpannableStringBuilder()
        if (captionList[position].spellPractice == 0 && captionList[position].pronouncePractice == 0) {
            spanColor = ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.test_pink))
            statusString = getString(R.string.test_unpractice)
        } else if (captionList[position].spellPractice > 0 && captionList[position].spellAccomplish > 0 && captionList[position].pronouncePractice > 0 && captionList[position].pronounceAccomplish > 0) {
            spanColor = ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.test_black))
            statusString = getString(R.string.test_correct_over3)
        } else {
            spanColor = ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.test_blue))
            statusString = getString(R.string.test_ok)
        }


        if (captionList[position].spellPractice == 0) {//unpractice
            requireView().findViewById<ImageView>(R.id.img_spelling).setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.cross_red))
        } else if (captionList[position].spellPractice > 0 && captionList[position].spellAccomplish > 0) {
            requireView().findViewById<ImageView>(R.id.img_spelling).setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.test_check_black))
        } else {
            requireView().findViewById<ImageView>(R.id.img_spelling).setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.test_check_blue))
        }

        if (captionList[position].pronouncePractice == 0) {//unpractice
            requireView().findViewById<ImageView>(R.id.img_speak).setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.cross_red))
        } else if (captionList[position].pronouncePractice > 0 && captionList[position].pronounceAccomplish > 0) {
            requireView().findViewById<ImageView>(R.id.img_speak).setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.test_check_black))
        } else {
            requireView().findViewById<ImageView>(R.id.img_speak).setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.test_check_blue))
        }


        // Only the current number is coloured. For position 9 of 20 the text is "10/20" and the
        // span covers characters 0 to 2.
        spannable.append("${position + 1}/${captionList.size}")
        spannable.setSpan(spanColor, 0, "${position + 1}".length, 0)
        requireView().findViewById<TextView>(R.id.tv_sentence_count).text = spannable
        requireView().findViewById<TextView>(R.id.tv_schedule).text = "${position + 1}"
        requireView().findViewById<TextView>(R.id.tv_schedule).setTextColor(spanColor.foregroundColor)
        requireView().findViewById<TextView>(R.id.tv_status).text = statusString
        requireView().findViewById<TextView>(R.id.tv_status).setTextColor(spanColor.foregroundColor)
        requireView().findViewById<TextView>(R.id.tv_sentence).text = String.format(
            getString(R.string.unit_sentence),
            position + 1
        )
    }

    /**
     * Shows the grade popup under the tapped tab. The popup is moved and relabelled only when it
     * is on the other side, so on the first spelling tap it keeps its layout position and texts.
     */
    private fun testGradeStatus(mode: Int) {
        requireView().findViewById<ImageView>(R.id.img_pinyin_tr).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.cl_spelling).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.view_backClick).visibility = View.VISIBLE
        popup = true
        if (mode == 0 && !isTestGradeLeft) {//0:拼字 1:發音
            requireView().findViewById<ImageView>(R.id.img_pinyin_tr).translationX = 0f
            requireView().findViewById<ConstraintLayout>(R.id.cl_spelling).translationX = 0f
            requireView().findViewById<TextView>(R.id.tv_grade_status).text = getString(R.string.test_spell)
            requireView().findViewById<TextView>(R.id.tv_correct).text = getString(R.string.test_correct_over3)
            isTestGradeLeft = true
        } else if (mode == 1 && isTestGradeLeft) {//0:拼字 1:發音
            // Shifting by the pronounce tab's x places the popup and its pointer under that tab;
            // setting 0 returns them to the left.
            requireView().findViewById<ImageView>(R.id.img_pinyin_tr).translationX =
                requireView().findViewById<LinearLayout>(R.id.ll_pronounce).x
            requireView().findViewById<ConstraintLayout>(R.id.cl_spelling).translationX =
                requireView().findViewById<LinearLayout>(R.id.ll_pronounce).x
            requireView().findViewById<TextView>(R.id.tv_grade_status).text = getString(R.string.speak)
            requireView().findViewById<TextView>(R.id.tv_correct).text = getString(R.string.test_correct_over3_85)
            isTestGradeLeft = false
        }
    }


    /**
     * On each result the spoken answer is scored against both the caption text and its simplified
     * form. The same caption counters and quiz-record flow as spelling are used, but the pass mark
     * is quizPronunceState rather than 100 percent.
     */
    private fun initRecognizer() {
        recognizer = SpeechRecognizerManager(mActivity, object : SpeechRecognizerManager.SpeechRecognizerListener {
            override fun onResults(answer: String) {
                val quest = captionList[position].content
                val quest2 = captionList[position].contentSimple
                val result = compareManager.getWordResult(mActivity, isChineseSimple, answer, quest, quest2)
                val span = result.first
                val percent = result.second

                hint = span
                tvSentenceDialog = answer
                tvPercentDialog = "$percent%"
                // Every caption with the same text gets the attempt, so repeated lines in a video
                // share their progress.
                captionList.forEachIndexed { index, caption ->
                    if (caption.content == captionList[position].content) {
                        captionList[index].pronouncePractice++
                        if (percent >= quizPronunceState) {
                            captionList[index].pronounceAccomplish++
                        }
                    }
                }
                if (percent >= quizPronunceState) {
                    DataManager.getInstance().doStudyQuizRecord(StudyQuizRecordReq(1, videoID, captionList[position].content, true))
                } else {
                    DataManager.getInstance().doStudyQuizRecord(StudyQuizRecordReq(1, videoID, captionList[position].content, false))
                }
                adapter.notifyDataSetChanged()
                setInfo()
                // An empty recognition result still counts as an attempt, but no result dialog is
                // shown.
                if (tvSentenceDialog.isNotEmpty()) {
                    isRecording = false
                    showAiRecordResultDialog(1, percent)
                }
            }

            override fun onReadyForSpeech() {
                compareManager.resetCorrectIndexList()
            }

            override fun onEndOfSpeech() {
                isRecording = false
            }

            // Writes into img_stop and tv_record_dialog, which are assigned in showAiRecordDialog.
            // The pronunciation button opens that dialog right after starting the recognizer.
            override fun onError() {
                isRecording = false
                alphaAnimation(img_stop, false)
                img_stop.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.record2))
                tv_record_dialog.text = getString(R.string.try_again)
            }
        })
    }

    /**
     * Stops, cancels and destroys the current recognizer, then builds a new one with the same
     * listener logic. Callers start it afterwards.
     */
    private fun resetRecognizer() {
        recognizer.stop()
        isRecording = false
        recognizer.cancel()
        recognizer.destroy()
        initRecognizer()
    }


    /**
     * The dialog opens while recording is already running, so the stop icon starts animated and
     * any speech output is silenced so it is not picked up by the microphone.
     */
    private fun showAiRecordDialog() {
        DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_ai_record)?.let { dialog ->
            img_stop = dialog.findViewById(R.id.img_stop)
            tv_record_dialog = dialog.findViewById(R.id.tv_record_dialog)

            alphaAnimation(img_stop, true)

            if (ttsManager != null) {
                if (ttsManager?.isSpeaking == true) {
                    ttsManager?.stopSpeaking()
                }
            }

            // Closing the dialog by cancelling it releases the recognizer. The next attempt
            // recreates it through resetRecognizer.
            val dig = DialogManager.getInstance().dialog
            if (dig != null) {
                dig.setOnCancelListener {
                    recognizer.cancel()
                    recognizer.destroy()
                }
            }

            // The icon toggles between recording and stopped. Each new recording gets a fresh
            // recognizer, and stopping lets the recognizer deliver its result.
            img_stop.setOnClickListener {
                if (Method.requestPermission(mActivity, PERMISSION_RECORD_AUDIO)) {
                    if (!isRecording) {
                        tv_record_dialog.text = getString(R.string.recording_ai)
                        resetRecognizer()
                        recognizer.start(languageCode)
                        isRecording = true
                        alphaAnimation(img_stop, true)
                        img_stop.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.record_stop2))
                    } else {
                        tv_record_dialog.text = getString(R.string.try_again)
                        recognizer.stop()
                        isRecording = false
                        alphaAnimation(img_stop, false)
                        img_stop.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.record2))
                    }
                }
            }
        }
    }

    /**
     * mode 0 is spelling, shown as correct only at 100 percent. mode 1 is pronunciation, shown as
     * correct at 85 or more together with the per-language and overall totals.
     */
    internal fun showAiRecordResultDialog(mode: Int, percent: Int) {
        DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_practice_speak)?.let { dialog ->
            val tvHint = dialog.findViewById<TextView>(R.id.tv_hint)
            val tvSentence = dialog.findViewById<TextView>(R.id.tv_sentence)
            val tvPercent = dialog.findViewById<TextView>(R.id.tv_percent)
            val tv_test_percent = dialog.findViewById<TextView>(R.id.tv_test_percent)
            val languageList = resources.getStringArray(R.array.languages_for_video_filter)

            // The helper's result is treated as one-based, hence the minus one when indexing the
            // language name array.
            val realLang = languageList[Method.changeLanguageToNew(Method.getLanguageIndex(language)) - 1]


            val countText = if (mode == 0) {// 1: 發音 0: 拼字
                tv_test_percent.background = ContextCompat.getDrawable(mActivity, R.drawable.bg_blue11)
                if (percent == 100) getString(R.string.test_correct_spell) else getString(R.string.test_incorrect_spell)
            } else {
                tv_test_percent.background = ContextCompat.getDrawable(mActivity, R.drawable.bg_black)// black
                val correct = if (percent >= 85) {
                    getString(R.string.test_correctt_pronunce)
                } else {
                    getString(R.string.test_incorrect_pronunce)
                }
                // Both totals go up only when the caption's correctCount is 0.
                if (percent >= 85 && captionList[position].correctCount == 0) {
                    totalCorrectCount++
                    allLanguageCorrectCount++
                }
                "$correct\n[$realLang] ${getString(R.string.count_total_correct)} : $totalCorrectCount\n[${getString(R.string.all)}] ${getString(R.string.count_total_correct)}：$allLanguageCorrectCount"
            }
            tv_test_percent.text = countText
            tvHint.text = hint
            tvSentence.text = tvSentenceDialog
            tvPercent.text = tvPercentDialog

            // Clearing the hand-off values means a later dialog cannot show a stale result.
            hint = SpannableStringBuilder("")
            tvSentenceDialog = ""
            tvPercentDialog = ""
        }
    }


    /**
     * Opens the grid of all captions in spelling mode. The two tabs switch the adapter between
     * spelling and pronunciation colouring and swap the matching "n/total" text.
     */
    private fun showTestScheduleDialog() {
        DialogManager.getInstance()
            .showCustom(mActivity, R.layout.dialog_test_schedule)?.let { dialog ->
                val tvSpellingStatus = dialog.findViewById<TextView>(R.id.tv_spell_status)
                val tvPronounceStatus = dialog.findViewById<TextView>(R.id.tv_pronounce_status)
                val tvSolutionStatus = dialog.findViewById<TextView>(R.id.tv_prompt)
                val tvSolution = dialog.findViewById<TextView>(R.id.tv_status)
                val gridView = dialog.findViewById<GridView>(R.id.gv_test_pinyin)
                val onePage = 6
                // Rows needed, using integer division. For 14 captions pageCount is 2, the
                // increment below makes 3 rows, and the grid is 3 × adapter.vHeight high.
                var pageCount = captionList.size / onePage
                val spannableSpelling = SpannableStringBuilder()
                val spannablePronounce = SpannableStringBuilder()
                gridView.setNumColumns(onePage)

                gridView.setAdapter(adapter)
                gridView.setSelection(position)
                setInfo()
                thisMode = 0// 0:拼字 1:發音
                adapter.mode = thisMode
                adapter.notifyDataSetChanged()
                // Same pink, black or blue rule as setScheduleStatus, applied to each skill on its
                // own.
                val color = if (captionList[position].spellPractice == 0) {
                    ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.test_pink))// unpractice red
                } else if (captionList[position].spellPractice > 0 && captionList[position].spellAccomplish > 0) {
                    ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.test_black))// correct black
                } else {
                    ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.test_blue))// train blue
                }
                val colorPronounce = if (captionList[position].pronouncePractice == 0) {
                    ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.test_pink))// unpractice red
                } else if (captionList[position].pronouncePractice > 0 && captionList[position].pronounceAccomplish > 0) {
                    ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.test_black))// correct black
                } else {
                    ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.test_blue))// train blue
                }
                spannableSpelling.append("${position + 1}/${captionList.size}")
                spannableSpelling.setSpan(color, 0, "${position + 1}".length, 0)
                tvSolution.text = spannableSpelling

                spannablePronounce.append("${position + 1}/${captionList.size}")
                spannablePronounce.setSpan(colorPronounce, 0, "${position + 1}".length, 0)

                // Grid height grows with the number of rows, up to six rows
                val lp = gridView.getLayoutParams() as? ConstraintLayout.LayoutParams
                if (lp != null) {
                    if (pageCount < 6) {
                        pageCount++
                        lp.height = pageCount * adapter.vHeight
                    } else {
                        lp.height = adapter.vHeight * 6
                    }
                }
                gridView.setLayoutParams(lp)

                tvSpellingStatus.setOnClickListener {
                    tvSpellingStatus.background = ContextCompat.getDrawable(mActivity, R.drawable.select_line_bg)
                    tvPronounceStatus.background = ContextCompat.getDrawable(mActivity, R.drawable.select_line_pink)
                    tvSpellingStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.pink))
                    tvPronounceStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.white))
                    // The selected tab gets half of 85 percent of the screen width and the other
                    // 40 percent of it. At 1080 pixels that is 459 and 367.
                    tvSpellingStatus.width = (vWidth * 0.5 * 0.85).toInt()
                    tvPronounceStatus.width = (vWidth * 0.4 * 0.85).toInt()
                    thisMode = 0// 0:拼字 1:發音
                    adapter.mode = thisMode
                    adapter.notifyDataSetChanged()
                    tvSolution.text = spannableSpelling
                    tvSolutionStatus.visibility = View.GONE
                    tvSolution.visibility = View.VISIBLE
                }
                tvPronounceStatus.setOnClickListener {
                    tvSpellingStatus.background = ContextCompat.getDrawable(mActivity, R.drawable.select_line_pink)
                    tvPronounceStatus.background = ContextCompat.getDrawable(mActivity, R.drawable.select_line_bg)
                    tvSpellingStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.white))
                    tvPronounceStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.pink))
                    tvSpellingStatus.width = (vWidth * 0.4 * 0.85).toInt()
                    tvPronounceStatus.width = (vWidth * 0.5 * 0.85).toInt()
                    thisMode = 1// 0:拼字 1:發音
                    adapter.mode = thisMode
                    adapter.notifyDataSetChanged()
                    tvSolution.text = spannablePronounce
                    tvSolutionStatus.visibility = View.GONE
                    tvSolution.visibility = View.VISIBLE
                }
            }
    }

    /**
     * Target language priority: the explicit translatedLanguage, then the subtitle language, then
     * the app language. Any "zh" language is normalised to "zh-tw", and a missing preference
     * becomes "en".
     */
    private fun showGoogleTranslateDialog() {
        val dialogLanguageCode = if (translatedLanguage != 0) {
            val lang = Method.reverseServerListToLanguage(translatedLanguage)
            Method.getTranslationISO(lang)
        } else {
            if (subCaptionLanguage.isEmpty()) {
                var displayLanguage = DataManager.getInstance().sp?.language
                if (displayLanguage != null) {
                    if (displayLanguage.contains("zh")) {
                        displayLanguage = "zh-tw"
                    }
                } else {
                    displayLanguage = "en"
                }
                displayLanguage
            } else {
                subCaptionLanguage
            }
        }
        // Translating into the caption's own language is refused with a toast.
        if (dialogLanguageCode != language) {
            DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_video_transit)?.let { dialog ->
                val btnGoogleTranslate = dialog.findViewById<Button>(R.id.btn_google_translate)
                val tvWord = dialog.findViewById<TextView>(R.id.tv_hint)
                val tvSolution = dialog.findViewById<TextView>(R.id.tv_sentence)
                val tvOriginCaption = dialog.findViewById<TextView>(R.id.tv_origin)
                var word = ""// 原文
                word = captionList[position].content
                alphaAnimation(tvWord, true)
                if (subCaptionList.size > 0) {
                    tvOriginCaption.visibility = View.VISIBLE
                    tvOriginCaption.text = subCaptionList[position].content
                }
                btnGoogleTranslate.setOnClickListener {
                    btnGoogleTranslate.visibility = View.GONE
                    tvWord.visibility = View.VISIBLE
                    tvSolution.visibility = View.VISIBLE
                }
                // The network translation runs on a plain thread, and the result is posted back to
                // the UI thread. The text appears once the learner presses the button, which
                // reveals the views.
                Thread(Runnable {
                    val translation = Method.googleTranslate(word, dialogLanguageCode)
                    mActivity.runOnUiThread {
                        alphaAnimation(tvWord, false)
                        tvWord.text = translation
                    }
                }).start()
            }
        } else {
            Toast.makeText(mActivity, getString(R.string.can_not_translate_the_same_language), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Ordinals 0 to 2 match the stored caption pinyin mode used in onActivityCreated.
     */
    enum class PinyinMode {
        None,
        Mode1,
        Mode2
    }

    // 拼字頁面
    private fun showSpellTestDialog() {
        // Builds one EditText per character of the caption. Symbols and spaces are pre-filled and
        // disabled. Confirm joins every box's text and scores it like a spoken answer, but only
        // 100 percent counts as correct.
        DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_video_test, true)?.let { dialog ->
            val btnCancel = dialog.findViewById<Button>(R.id.btn_cancel)
            val btnConfirm = dialog.findViewById<Button>(R.id.btn_confirm)
            val clEdit = dialog.findViewById<ConstraintLayout>(R.id.cl_editText)
            val scrollview = dialog.findViewById<ScrollView>(R.id.sv_test)

            // Maps character index to the symbol found there, sorted by index. Its keys decide
            // which boxes are fixed, and the focus helpers skip those indexes.
            val symbolIndexMap = Method.getSymbolIndex(languageCode, captionList[position].content).toSortedMap()
            val lineHeight = getPixel(mActivity, 70)// row height
            val everyTitleSizeDP = getPixel(mActivity, 30)// Each title size
            val rowLeftMargin = getPixel(mActivity, 10)
            // Boxes that fit in one row. If getPixel(mActivity, 30) returned 90 on a 1080 pixel
            // wide screen, this is (864 − 90) / 90 = 8, and rowRightMargin starts at 7.
            val symbolHolderSize = (vWidth * 0.8 - getPixel(mActivity, 30)).toInt() / everyTitleSizeDP
            var rowRightMargin = symbolHolderSize - 1

            btnCancel.setOnClickListener {
                DialogManager.getInstance().dismissAll()
            }
            btnConfirm.setOnClickListener {
                // The flag stays false until the server confirms the record in update, so double
                // taps cannot count one answer twice.
                if (btnSolutionClick) {
                    btnSolutionClick = false
                    val answer = StringBuilder()
                    // The fixed symbol and space boxes are read too, so the answer carries the
                    // caption's punctuation and spacing in place.
                    for (childIndex in 0 until clEdit.childCount) {
                        val editText = (clEdit.getChildAt(childIndex) as? LinearLayout)?.getChildAt(0) as? EditText
                        answer.append(editText?.text ?: "")
                    }
                    compareManager.resetCorrectIndexList()
                    val result = compareManager.getWordResult(mActivity, isChineseSimple, answer.toString(),
                        captionList[position].content, captionList[position].contentSimple)
                    val percent = result.second
                    hint = result.first
                    tvSentenceDialog = answer.toString()
                    tvPercentDialog = "$percent%"
                    val isCorrect = percent == 100
                    captionList.forEach { caption ->
                        if (caption.content == captionList[position].content) {
                            caption.spellPractice++
                            if (isCorrect) {
                                caption.spellAccomplish++
                            }
                        }
                    }
                    DataManager.getInstance().doStudyQuizRecord(StudyQuizRecordReq(0, videoID, captionList[position].content, isCorrect))
                    adapter.notifyDataSetChanged()
                    setInfo()
                    showAiRecordResultDialog(0, percent)
                }
            }

            // spacePosition collects every space plus the last index. arrayList collects the
            // character indexes where a new row must begin, so that a word is not split across
            // rows unless it is longer than a row.
            var spacePosition = mutableListOf<Int>()
            var arrayList = mutableListOf<Int>()

            captionList[position].content.forEachIndexed { index, char ->
                if (char.toString().contains(" ")) {// 取出有空白字元的位置
                    spacePosition.add(index)
                }
            }
            spacePosition.add(captionList[position].content.length - 1)
            for (number in 0 until spacePosition.size - 1) {
                // A word longer than a row is cut into row-sized pieces. With spaces at 3 and 15
                // and 8 boxes a row, splitCount is 12 / 8 = 1, rows start at 4 and 12, and
                // rowRightMargin becomes 19.
                if (spacePosition[number + 1] - spacePosition[number] - 1 > symbolHolderSize) {// 單字長度大於單行最大長度
                    val splitCount = (spacePosition[number + 1] - spacePosition[number]) / symbolHolderSize
                    rowRightMargin = spacePosition[number] + (splitCount + 1) * symbolHolderSize//單字最後一個長度
                    for (index in 0..splitCount) {
                        arrayList.add(spacePosition[number] + symbolHolderSize * index + 1)
                    }
                } else if (spacePosition[number] <= rowRightMargin && spacePosition[number + 1] - 1 > rowRightMargin) {
                    rowRightMargin = spacePosition[number] + symbolHolderSize
                    arrayList.add(spacePosition[number] + 1)
                } else if (spacePosition[number] > rowRightMargin) {
                    rowRightMargin = spacePosition[number] + symbolHolderSize
                    arrayList.add(spacePosition[number] + 1)
                }

            }
            var rowCount = 0
            var colCount = 0
            var columnIndex = 0
            var tvNumberIndex = 0
            // Japanese and Korean get one free-text box with a character-count hint instead of
            // per-letter boxes. That box has id 0 and no auto-advance.
            if (languageCode == "ja" || languageCode == "ko") {//日韓文
                val lp3 = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                lp3.startToStart = R.id.cl_editText
                lp3.topToTop = R.id.cl_editText
                lp3.endToEnd = R.id.cl_editText
                lp3.marginStart = getPixel(mActivity, 20)
                lp3.marginEnd = getPixel(mActivity, 20)
                lp3.topMargin = getPixel(mActivity, 35)

                val edLl = LinearLayout(mActivity)
                edLl.orientation = (LinearLayout.VERTICAL)
                edLl.textAlignment = View.TEXT_ALIGNMENT_CENTER
                edLl.setLayoutParams(lp3)
                edLl.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                edLl.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

                val rightEditText = EditText(mActivity)
                rightEditText.id = 0
                rightEditText.textAlignment = View.TEXT_ALIGNMENT_CENTER
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                rightEditText.setLayoutParams(lp)
                rightEditText.inputType = InputType.TYPE_CLASS_TEXT
                edLl.addView(rightEditText)

                val tvNumber = TextView(mActivity)
                tvNumber.textAlignment = View.TEXT_ALIGNMENT_CENTER
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                tvNumber.setLayoutParams(lp)
                tvNumber.text = getString(R.string.word_hint_count, Method.symbolFilter(languageCode, captionList[position].content).length)
                edLl.addView(tvNumber)

                clEdit.addView(edLl)

            } else {
                for (index in captionList[position].content.indices) {
                    // Planned breaks from arrayList are applied first. Once they are used up, rows
                    // wrap simply when the column count reaches symbolHolderSize.
                    if (arrayList.size > 0 && arrayList.size > colCount) {
                        if (arrayList[colCount] == index) {
                            rowCount++
                            colCount++
                            columnIndex = 0
                        }
                    } else {
                        if (columnIndex >= symbolHolderSize) {
                            rowCount++
                            columnIndex = 0
                        }
                    }

                    val edLl = LinearLayout(mActivity)
                    edLl.orientation = (LinearLayout.VERTICAL)
                    val lp3 = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                    lp3.leftToLeft = R.id.cl_editText
                    lp3.topToTop = R.id.cl_editText
                    // Each box is placed absolutely inside cl_editText, by column times box width
                    // and row times row height.
                    lp3.marginStart = rowLeftMargin + columnIndex * everyTitleSizeDP
                    lp3.topMargin = lineHeight * rowCount
                    edLl.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    edLl.setLayoutParams(lp3)
                    edLl.layoutParams.width = everyTitleSizeDP
                    edLl.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

                    val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    lp.weight = 1f
                    lp.gravity = Gravity.CENTER

                    val rightEditText = EditText(mActivity)
                    // The view id equals the character index. The focus helpers and the confirm
                    // loop rely on that to find the neighbouring box.
                    rightEditText.id = index
                    rightEditText.textAlignment = View.TEXT_ALIGNMENT_CENTER

                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                    rightEditText.setLayoutParams(lp)
                    rightEditText.inputType = InputType.TYPE_CLASS_TEXT
                    edLl.addView(rightEditText)

                    val tvNum = TextView(mActivity)
                    tvNum.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    tvNum.setLayoutParams(lp)
                    edLl.addView(tvNum)
                    clEdit.addView(edLl)

                    // Letters are numbered within each word. A symbol hides its number and
                    // restarts the count, except ’, - and ', which undo their own increment. In
                    // "don't", d, o and n get 1 to 3 and t gets 4.
                    tvNumberIndex++
                    tvNum.text = "$tvNumberIndex"
                    if (symbolIndexMap.containsKey(index)) {
                        rightEditText.setText(symbolIndexMap[index])
                        rightEditText.isEnabled = false
                        rightEditText.setTextColor(Color.BLACK)
                        rightEditText.background = resources.getDrawable(android.R.color.transparent, null)
                        tvNum.visibility = View.GONE
                        lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                        rightEditText.setLayoutParams(lp)
                        tvNumberIndex = if (captionList[position].content[index] == '’' || captionList[position].content[index] == '-' || captionList[position].content[index] == '\'') tvNumberIndex - 1 else 0
                    }
                    var lengthInt = 1
                    // Space boxes are disabled, unnumbered and restart the word numbering. They
                    // accept two characters while letter boxes accept one.
                    if (captionList[position].content.substring(index, index + 1).isBlank()) {
                        rightEditText.setText(" ")
                        rightEditText.isEnabled = false
                        rightEditText.background = resources.getDrawable(android.R.color.transparent, null)
                        tvNum.visibility = View.GONE
                        lengthInt = 2
                        tvNumberIndex = 0
                    }
                    rightEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(lengthInt))

                    rightEditText.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        }

                        override fun afterTextChanged(s: Editable?) {
                            // Typing into a letter box moves focus to the next editable box and
                            // scrolls to its row. Past the last character no box has the returned
                            // id, so focus stays where it is.
                            if (rightEditText.isEnabled && !s.isNullOrEmpty()) {
                                getNextFocusEditTextID(rightEditText.id + 1, symbolIndexMap, captionList[position].content) { nextId ->
                                    val next = clEdit.findViewById<EditText>(nextId)
                                    if (next != null) {
                                        next.requestFocus()
                                        scrollview.smoothScrollTo(0, (next.parent as View).top)
                                    }
                                }
                            }
                        }
                    })
                    // The scroll area grows by one row height per row, up to three rows; rowCount
                    // 1 gives two rows of height. It is recomputed for every box, so the last
                    // box's row decides the height.
                    val lp1 = scrollview.layoutParams as? ConstraintLayout.LayoutParams
                    lp1?.height = if (rowCount < 3) {
                        (rowCount + 1) * getPixel(mActivity, 70)
                    } else {
                        (3) * getPixel(mActivity, 70)
                    }
                    scrollview.setLayoutParams(lp1)
                    // Delete in an empty box moves focus back to the previous editable box.
                    // Returning false lets the key event continue as normal.
                    rightEditText.setOnKeyListener { _, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN && rightEditText.text.isEmpty()) {
                            getLastFocusEditTextID(rightEditText.id - 1, symbolIndexMap, captionList[position].content) { lastId ->
                                clEdit.findViewById<EditText>(lastId)?.requestFocus()
                            }
                        }
                        false
                    }
                    columnIndex++
                }
            }
            // Focus goes to the first enabled box. Child i corresponds to character i in the
            // per-letter layout.
            val contentSize = captionList[position].content.length
            for (i in 0 until contentSize) {
                val ll = clEdit.getChildAt(i) as? LinearLayout
                val isActive = ll?.getChildAt(0)?.isEnabled ?: false
                if (isActive) {
                    ll?.requestFocus()
                    break
                }
            }
        }
    }

    // Finds the next editable box, skipping symbols and blanks
    internal fun getNextFocusEditTextID(index: Int, symbolIndexMap: SortedMap<Int, String>, pureText: String, completion: (Int) -> Unit) {
        // Recurses forward over symbol and space indexes. Indexes at or past the text end count as
        // not blank, so the recursion stops there unless the symbol map holds that index.
        val isSymbol = symbolIndexMap.containsKey(index)
        val isBlank = if (index < pureText.length) {
            pureText.substring(index, index + 1).isBlank()
        } else {
            false
        }
        if (!isSymbol && !isBlank) {
            completion(index)
        } else {
            getNextFocusEditTextID(index + 1, symbolIndexMap, pureText, completion)
        }
    }

    // Finds the previous editable box, skipping symbols and blanks
    internal fun getLastFocusEditTextID(index: Int, symbolIndexMap: SortedMap<Int, String>, pureText: String, completion: (Int) -> Unit) {
        // Recurses backward over symbols and spaces. Index 0 is treated as not blank, so a leading
        // position is returned unless it is a symbol.
        val isSymbol = symbolIndexMap.containsKey(index)
        val isBlank = if (index > 0) {
            pureText.substring(index, index + 1).isBlank()
        } else {
            false
        }
        if (!isSymbol && !isBlank) {
            completion(index)
        } else {
            getLastFocusEditTextID(index - 1, symbolIndexMap, pureText, completion)
        }
    }
}
