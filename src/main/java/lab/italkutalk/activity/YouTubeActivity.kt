/*
 * Plays a YouTube video above a time-synced caption list and runs the study tools around it:
 * caption mode cycling, spoken practice scored by speech recognition, local echo recordings,
 * caption and translation edits, comments and saving the video. Data comes in through update:
 * cached and fresh DataManager responses are handed to the UI thread, and most successful write
 * responses start a new doVideoDetail request so the lists reload. While the player plays, a timer
 * polls the playback time every 800 ms to highlight and centre the matching caption, and pause,
 * stop, seek and destroy cancel it. On back press the edited captions and collection state are
 * written to local storage and a practice rate is set as the result for the caller, sometimes
 * after starting the payment screen.
 */
package lab.italkutalk.activity

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.bumptech.glide.Glide
import com.bumptech.glide.manager.SupportRequestManagerFragment
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import com.google.gson.Gson
import java.io.File
import java.util.LinkedHashSet
import java.util.Observable
import java.util.Observer
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import lab.italkutalk.R
import lab.italkutalk.adapter.VideoCaptionAdapter
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.exception.ExceptionLogRes
import lab.italkutalk.data.inAppPay.InAppPayMemberReq
import lab.italkutalk.data.inAppPay.InAppPayMemberRes
import lab.italkutalk.data.study.StudyVocabularyEditRes
import lab.italkutalk.data.study.StudyVocabularySpeechRecordReq
import lab.italkutalk.data.study.StudyVocabularySpeechRecordRes
import lab.italkutalk.data.video.VideoCaptionCollectionRes
import lab.italkutalk.data.video.VideoCollectionReq
import lab.italkutalk.data.video.VideoCollectionRes
import lab.italkutalk.data.video.VideoDeleteMessageRes
import lab.italkutalk.data.video.VideoDetailReq
import lab.italkutalk.data.video.VideoDetailRes
import lab.italkutalk.data.video.VideoEditMessageRes
import lab.italkutalk.data.video.VideoEditReq
import lab.italkutalk.data.video.VideoSendMessageReq
import lab.italkutalk.data.video.VideoSendMessageRes
import lab.italkutalk.data.video.VideoStudyLogRes
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomFragment
import lab.italkutalk.fragment.video.VideoTestFragment
import lab.italkutalk.fragment.video.YouTubeCaptionCollectionListFragment
import lab.italkutalk.fragment.video.YouTubeSpeechFragment
import lab.italkutalk.helper.alphaAnimation
import lab.italkutalk.helper.getAvailableMemory
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.manager.SpeechRecognizerManager
import lab.italkutalk.manager.StringCompareManager
import lab.italkutalk.manager.TextToSpeechManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.ZhConverterUtil
import lab.italkutalk.tool.aws.Uploader
import lab.italkutalk.tool.listView.FooterListView
import lab.italkutalk.tool.voicePlayer.VoicePlayManager

/**
 * Implements the player's initialization, playback and fullscreen callbacks itself, so the YouTube
 * fragment reports straight to this activity, and it also serves as the load-more listener of the
 * comment list.
 */
class YouTubeActivity : BaseActivity(), Observer, YouTubePlayer.OnInitializedListener, YouTubePlayer.PlaybackEventListener, YouTubePlayer.OnFullscreenListener, FooterListView.IXListViewListener {

    /**
     * Current caption display mode. The caption button cycles it and stores its ordinal per main
     * caption language. Simple and SimpleBilingual are the modes checked to set the
     * IsChineseSimple flag for fragments and the isTraditional flag for recognition results.
     */
    lateinit var captionMode: CaptionMode
    lateinit var videoID: String
    lateinit var videoUrl: String
    var videoLength = 0L
    /**
     * Created once in initCaptionList over the same list instances held below, so changes to those
     * lists show after notifyDataSetChanged without building a new adapter.
     */
    lateinit var captionAdapter: VideoCaptionAdapter
    /**
     * Recreated by every onPlaying call, because a java.util.Timer cannot be scheduled again once
     * cancelTimerTask has cancelled it.
     */
    lateinit var timerTask: TimerTask
    lateinit var timer: Timer
    /**
     * Set by onInitializationSuccess. Callers go through exist() rather than using it directly, so
     * a released player is detected and reinitialized instead of throwing.
     */
    var player: YouTubePlayer? = null
    private lateinit var header: YouTubeHeader
    private lateinit var videoTitle: String
    private lateinit var thumbnails: String
    private lateinit var url: String
    /**
     * Playback second captured in onPaused. It is sent as the time tag of a new comment and reset
     * to 0 after sending or when the tag is tapped.
     */
    private var sec = 0L
    /**
     * Mirrors the player's fullscreen state so that back press leaves fullscreen instead of
     * closing the screen.
     */
    private var fullScreen = false
    /**
     * Whether the user has saved this video. The save button sends 2 when it is true and 1 when it
     * is false, and saveVideoDetail adds or drops the user's entry in the local copy to match.
     */
    var isCollection = false
    /**
     * Filled only from the first cached study log that arrives. saveVideoStudyLog does nothing
     * until it is set.
     */
    lateinit var videoStudyLogJson: VideoStudyLogRes
    /**
     * Together with watchTimes, isAD and watchAdCount, this decides in onBackPressed whether
     * leaving opens the payment screen.
     */
    private var isMember = false
    private var watchTimes = 0
    var userID = ""
    private var parentUID = ""
    var scrollToCaption = ""
    var audioUrl = ""
    private var tv_topic: TextView? = null
    private var tv_rate: TextView? = null
    private var tv_count: TextView? = null
    private var tv_total_correct_count: TextView? = null
    private var tv_recording: TextView? = null
    private var tv_result: TextView? = null
    private var img_record: ImageView? = null
    private var isRecording = false
    private lateinit var recognizer: SpeechRecognizerManager
    /**
     * Last error reason returned by the exception log service. Each doExceptionLog call is skipped
     * when the new exception's text equals it, so the same failure is not reported twice in a row.
     */
    var errorString = ""
    /**
     * Its result starts out null, so until something replaces it saveVideoDetail skips the merge
     * step and stores this empty response.
     */
    var saveJson = VideoDetailRes(null)
    /**
     * Read from the "Mode" extra, which defaults to 0. It forms part of the local storage key of
     * the study log.
     */
    var mode = -1
    private var itemPosition = -1
    var mainCaptionLanguage = ""
    var subCaptionLanguage = ""
    /**
     * Captions of the main language in playback order. Positions in the caption list, the practice
     * counters and the recording file names are all indexes into this list.
     */
    var mainCaptionList = ArrayList<VideoDetailRes.Caption>()
    /**
     * Sub-language captions, indexed by the same position as mainCaptionList wherever it is not
     * empty.
     */
    var subCaptionList = ArrayList<VideoDetailRes.Caption>()
    /**
     * The user's translation overrides, one entry per caption position. They are merged into the
     * stored detail by saveVideoDetail.
     */
    var editSubCaptionList = ArrayList<UserEditTranslation>()
    /**
     * Caption the user just tapped. onSeekTo highlights that row and then resets this to -1.
     */
    var clickPositionOfCaptionList = -1
    /**
     * Checked first by onSeekTo, onPlaying and most caption buttons, so nothing touches the
     * caption list while it is true. cancelTimerTask also skips cancelling while it is true.
     */
    var isCaptionEmpty = true
    var isCaptionListPage = true
    private var studyLanguage = ""
    var translatedLanguage = 0
    private var ttsLanguage = ""
    /**
     * Marks the next seek as one started by a caption tap. onSeekTo uses up the flag and then
     * keeps repeat mode; any other seek turns repeat mode off.
     */
    var isCaptionSeekTo = true
    /**
     * Caption that edits in setUserEdit apply to, and the start position handed to the test
     * fragment. The value -1 there means starting at 0.
     */
    var currentPositionOfCaptionList = -1
    /**
     * Caption whose panel is open, or -1. Before a new panel opens, the old one is collapsed
     * through setCaptionPanelView.
     */
    var expandPosition = -1
    var vocabularyIDList = ArrayList<String>()
    var collectionCaptionList = ArrayList<String>()
    var practiceList = ArrayList<Int>()
    var correctList = ArrayList<Int>()
    val collectionList = ArrayList<VideoDetailRes.CollectionList>()
    var allLanguageCorrectCount = 0
    /**
     * Caption being scored by the recognizer. onResults, recordPracticeCount and
     * AudioUploadListener all read it, so it must be set before the record dialog or an upload
     * starts.
     */
    var speechPosition = -1
    private var isAD = true
    /**
     * Watch counts at which the payment screen is shown. The index of the current count within
     * this list is sent as AdCount.
     */
    private val watchAdCount = ArrayList<Int>()
    /**
     * Enables the fragment-aware back handling and the payment screen. It comes from the stored
     * adAllow flag or from membership of the user ID in a fixed list.
     */
    private var isAllow = false
    /**
     * While true, the first playback poll tick that finds a current caption pauses the player and
     * stops polling. The play button, onPaused, onStopped and seeks not flagged by isCaptionSeekTo
     * clear it.
     */
    var isRepeatOpen = false
    var quizPronunceState = 0f
    /**
     * One-shot timer that requests the video detail again three seconds after onCreate.
     */
    lateinit var timerReload: Timer
    lateinit var timerTaskReload: TimerTask
    var totalRecordCount = 0
    var totalCorrectCount = 0
    /**
     * Created lazily by speakText and rebuilt whenever a reset is requested. onDestroy releases
     * it.
     */
    internal lateinit var ttsManager: TextToSpeechManager
    internal val isTtsInitialized get() = this::ttsManager.isInitialized
    /**
     * Never assigned here, but onReadyForSpeech and onResults call it, so it must be initialized
     * before any recognition starts.
     */
    lateinit var compareManager: StringCompareManager

    /**
     * Request code 11 comes back from the text-to-speech data install started by
     * installTtsLanguage. On RESULT_OK the last fragment in the manager is asked to rebuild its
     * speaker for the stored ttsLanguage, passing empty text and isReset true. The chat room uses
     * rate 1.0 and the other fragments use 0.8.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 11) {
            val fragment = supportFragmentManager.fragments[supportFragmentManager.fragments.size - 1]
            if (fragment is ChatRoomFragment)
                fragment.speakText(ttsLanguage, "", 1.0F, true)
            else if (fragment is VideoTestFragment)
                fragment.speakText(ttsLanguage, "", 0.8F, true)
            else if (fragment is YouTubeCaptionCollectionListFragment)
                fragment.speakText(ttsLanguage, "", 0.8F, true)
            else if (fragment is YouTubeSpeechFragment)
                fragment.speakText(ttsLanguage, "", 0.8F, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The resize mode lets the comment input stay above the keyboard. The test fragment
        // switches to pan mode, and both back handling and this line restore resize.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.activity_you_tube)
        // Without stored preferences this falls back to false.
        isAllow = DataManager.getInstance().sp?.adAllow ?: false
        val isAllowUser = arrayOf("71D7F77EF10DB9DD99D9033740F0BF9457E6DFB3", "E315AA9768AE6F603A922BCDD9C27C937AB0F382","1B2E51E54DDA363608EABAA842DABA8AE05C9F3D", "1E458908E357755D293DB8768FB28FB635FA580F", "718F6F1F44113AAE30F88004117A847442CAF325")
        // A user ID in the fixed list is allowed whatever the stored flag says.
        if (isAllowUser.contains(DataManager.getInstance().sp?.userID)) isAllow = true
        Method.logE("isAllow", isAllow.toString())
        // Setup runs only while videoID is still unset.
        if (!this::videoID.isInitialized) {
            intent.extras?.let { b ->
                videoTitle = b.getString("VideoTitle") ?: ""
                thumbnails = b.getString("Thumbnails") ?: ""
                // The return here leaves onCreate itself, not just the let block, so without a
                // video ID or URL the lists, recognizer, listeners and reload timer are never set
                // up.
                videoID = b.getString("VideoID") ?: return
                videoUrl = b.getString("VideoURL") ?: return
                parentUID = b.getString("MsgUID", "")
                scrollToCaption = b.getString("ScrollToCaption", "")
                mode = b.getInt("Mode")
                setActionbar(videoID, videoUrl, videoTitle, thumbnails)
            }
            // Extracts the YouTube video ID from the URL. onInitializationSuccess and resetVideo
            // cue the player with it.
            url = Method.getYouTubeID(videoUrl)
            // Each cached read is paired with a network request. Both answers arrive later through
            // update, either wrapped in LocalData or as the response type itself.
            DataManager.getInstance().getLocalData2(InAppPayMemberRes::class.java)
            DataManager.getInstance().doInAppPayMember(InAppPayMemberReq(true))
            DataManager.getInstance().getLocalDataByID(VideoDetailRes::class.java, videoID)
            DataManager.getInstance().doVideoDetail(VideoDetailReq(videoID, videoUrl, 1))
            DataManager.getInstance().sp?.run { this@YouTubeActivity.userID = this.userID }
            val fragment = supportFragmentManager.findFragmentById(R.id.videoFragment)
            val videoFragment = fragment as? YouTubePlayerSupportFragment
            if (videoFragment != null)
                try {
                    // Initialization is asynchronous. onInitializationSuccess or
                    // onInitializationFailure reports back to this activity as the listener.
                    videoFragment.initialize("null", this)
                } catch (e: IllegalStateException) {
                    //重覆註冊同樣的例外狀況用
                    if (errorString != e.toString()) {
                        DataManager.getInstance().doExceptionLog(ExceptionLogReq("YouTubeActivity_initialize", e.toString()))
                    }
                    e.printStackTrace()
                }
        }
        // initCaptionList must run before setListen, because setListen attaches the caption and
        // panel listeners to captionAdapter.
        initList()
        initCaptionList()
        initRecognizer()
        setListen()
        // Starts the single delayed detail reload. onDestroy cancels it if it has not yet run.
        setReloadTimer()
    }

    /**
     * Ties fullscreen to device orientation: landscape turns it on and portrait turns it off.
     * Other orientations change nothing.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newConfig.run {
            when (this.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    player?.setFullscreen(true)
                }
                Configuration.ORIENTATION_PORTRAIT -> {
                    player?.setFullscreen(false)
                }
                else -> {
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Goes through exist(), so a player that has already been released is reinitialized
        // instead of throwing.
        player.exist()?.pause()
    }

    override fun onDestroy() {
        // Both timers are cancelled before the player is released, so neither a caption poll nor
        // the delayed reload runs against a released player.
        cancelTimerTask()
        cancelTimerTaskReload()
        if (this::ttsManager.isInitialized) ttsManager.releaseSpeaker()
        player.exist()?.release()
        super.onDestroy()
    }

    /**
     * The comment list's load more fetches the whole detail again with flag 0, the same request
     * used after every successful write.
     */
    override fun onLoadMore() {
        DataManager.getInstance().doVideoDetail(VideoDetailReq(videoID, videoUrl, 0))
    }

    /**
     * Each change to fields or views is posted with runOnUiThread, so this callback can come in on
     * any thread. Detail responses are applied only when their videoID matches the current one,
     * which drops late answers for a video replaced by resetVideo.
     */
    override fun update(o: Observable?, arg: Any?) {
        super.update(o, arg)
        if (arg is VideoDetailRes) {
            if (arg.status == 0) {
                if (arg.result?.videoID == videoID)
                    runOnUiThread(UpdateVideoTask(this, arg))
            }
        } else if (arg is VideoCaptionCollectionRes) {
            // Successful writes (caption collection, vocabulary edit, speech record, comment send,
            // edit or delete) carry no data used here. They only start a fresh detail request so
            // that the lists redraw from the server state.
            if (arg.status == 0)
                DataManager.getInstance().doVideoDetail(VideoDetailReq(videoID, videoUrl, 0))
        } else if (arg is StudyVocabularyEditRes) {
            if (arg.status == 0)
                DataManager.getInstance().doVideoDetail(VideoDetailReq(videoID, videoUrl, 0))
        } else if (arg is StudyVocabularySpeechRecordRes) {
            if (arg.status == 0)
                DataManager.getInstance().doVideoDetail(VideoDetailReq(videoID, videoUrl, 0))
        } else if (arg is VideoCollectionRes) {
            if (arg.status == 0)
                // A successful save or unsave runs CollectionToggleTask on the UI thread. The save
                // button only sends the request.
                runOnUiThread(CollectionToggleTask(this))
        } else if (arg is VideoSendMessageRes) {
            if (arg.status == 0)
                DataManager.getInstance().doVideoDetail(VideoDetailReq(videoID, videoUrl, 0))
        } else if (arg is VideoEditMessageRes) {
            if (arg.status == 0)
                DataManager.getInstance().doVideoDetail(VideoDetailReq(videoID, videoUrl, 0))
        } else if (arg is VideoDeleteMessageRes) {
            if (arg.status == 0)
                DataManager.getInstance().doVideoDetail(VideoDetailReq(videoID, videoUrl, 0))
        } else if (arg is ExceptionLogRes) {
            if (arg.status == 0) {
                runOnUiThread {
                    // Stores the server's reason text so that the guards around doExceptionLog can
                    // skip an identical repeat.
                    errorString = arg.result.errorReason
                }
            }
        } else if (arg is InAppPayMemberRes) {
            if (arg.status == 0) {
                runOnUiThread {
                    // Membership from the network replaces any cached values. watchAdCount is
                    // cleared first so that the list is never the union of two answers.
                    isMember = arg.result.isMember
                    watchTimes = arg.result.watchTimes
                    isAD = arg.result.isAD
                    watchAdCount.clear()
                    watchAdCount.addAll(arg.result.showAD)
                }
            }
        } else if (arg is LocalData) {
            when (val res = arg.res) {
                is VideoDetailRes -> {
                    if (res.status == 0) {
                        if (res.result?.videoID == videoID) {
                            runOnUiThread(YouTubeActivityUpdateRunnable(this, arg))
                        }
                    }
                }
                is VideoStudyLogRes -> {
                    if (res.status == 0) {
                        // Only the first cached study log is kept. Later cached copies are ignored
                        // once the field is set.
                        if (!this::videoStudyLogJson.isInitialized) {
                            runOnUiThread {
                                this.videoStudyLogJson = arg.res as VideoStudyLogRes
                            }
                        }
                    }
                }
                is InAppPayMemberRes -> {
                    // Cached membership is applied the same way as the network answer. Whichever
                    // of the two arrives last wins.
                    if (res.status == 0) {
                        runOnUiThread {
                            this.isMember = res.result.isMember
                            this.watchTimes = res.result.watchTimes
                            this.isAD = res.result.isAD
                            this.watchAdCount.clear()
                            this.watchAdCount.addAll(res.result.showAD)
                        }
                    }
                }
            }
        }
    }

    /**
     * Decision order: leave fullscreen first; otherwise pause and, when allowed, either close the
     * test fragment's popup, return from the test fragment to the caption list, or leave the
     * screen. Leaving may open the payment screen first. Every exit path calls
     * updateVideoListPracticeRate before super.onBackPressed, because setResult only reaches the
     * caller if it is set before the activity finishes.
     */
    override fun onBackPressed() {
        if (fullScreen) {
            //退出全畫面
            player.exist()?.setFullscreen(false)
        } else {
            player.exist()?.pause()
            if (isAllow) {
                supportFragmentManager.apply {
                    if (this.backStackEntryCount > 0) {
                        // Glide can add its own headless SupportRequestManagerFragment last in the
                        // list. When it is there, the fragment before it is treated as the topmost
                        // screen.
                        val lastIndex = if (this.fragments[this.fragments.size - 1] is SupportRequestManagerFragment)
                            this.fragments.size - 2
                        else
                            this.fragments.size - 1
                        val fragment = this.fragments[lastIndex]
                        if (fragment is VideoTestFragment) {
                            // The first back press inside the test fragment closes its popup and
                            // stays on the fragment.
                            if (fragment.popup) {
                                fragment.popup = false
                                fragment.closePopup()
                            } else {
                                DialogManager.getInstance().dismissAll()
                                findViewById<FrameLayout>(R.id.fl_fragment).visibility = View.GONE
                                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                                Method.hideKeyBoard(this@YouTubeActivity)
                                isRepeatOpen = false
                                isCaptionSeekTo = true
                                // Copies the test fragment's end position and correct counts back,
                                // so that the caption list and the record dialog show the progress
                                // made there.
                                clickPositionOfCaptionList = fragment.position
                                currentPositionOfCaptionList = fragment.position
                                allLanguageCorrectCount = fragment.allLanguageCorrectCount
                                totalCorrectCount = fragment.totalCorrectCount
                                // Caption times are seconds. toInt drops the fraction before
                                // scaling, so a caption at 12.7 s seeks to 12000 ms.
                                setVideoTime(mainCaptionList[clickPositionOfCaptionList].time.toInt() * 1000)
                                if (expandPosition != -1)
                                    setCaptionPanelView(expandPosition, false)
                                expandPosition = clickPositionOfCaptionList
                                setCaptionPanelView(expandPosition, true)
                                findViewById<ListView>(R.id.captionListView).setSelection(clickPositionOfCaptionList)
                                setActionbar(videoID, videoUrl, videoTitle, thumbnails)
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                                updateVideoListPracticeRate()
                                super.onBackPressed()
                            }
                        } else {
                            // The payment screen opens only for a non-member with ads on whose
                            // current watch count appears in watchAdCount. For example, with
                            // watchAdCount [3, 6] and watchTimes 6, it opens with AdCount 1 and
                            // TotalCount 2.
                            if (isMember || !isAD || !watchAdCount.contains(watchTimes)) {
                                saveVideoDetail()
                                updateVideoListPracticeRate()
                                super.onBackPressed()
                            } else {
                                saveVideoDetail()
                                val bundle = Bundle().apply {
                                    this.putInt("AdCount", watchAdCount.indexOf(watchTimes))
                                    this.putInt("TotalCount", watchAdCount.size)
                                    this.putInt("Mode", 0)
                                }
                                // Request code 0 has no branch in onActivityResult. The activity
                                // finishes right after the start, so the payment screen is shown
                                // over the caller.
                                startActivityForResult(Intent(this@YouTubeActivity, InAppPayActivity::class.java).putExtras(bundle), 0)
                                updateVideoListPracticeRate()
                                super.onBackPressed()
                            }
                        }
                    } else {
                        if (isMember || !isAD || !watchAdCount.contains(watchTimes)) {
                            saveVideoDetail()
                            updateVideoListPracticeRate()
                            super.onBackPressed()
                        } else {
                            saveVideoDetail()
                            val bundle = Bundle().apply {
                                this.putInt("AdCount", watchAdCount.indexOf(watchTimes))
                                this.putInt("TotalCount", watchAdCount.size)
                                this.putInt("Mode", 0)
                            }
                            startActivityForResult(Intent(this@YouTubeActivity, InAppPayActivity::class.java).putExtras(bundle), 0)
                            updateVideoListPracticeRate()
                            super.onBackPressed()
                        }
                    }
                }
            } else {
                saveVideoDetail()
                updateVideoListPracticeRate()
                super.onBackPressed()
            }
        }
    }


    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Levels below TRIM_MEMORY_MODERATE cover the running-low levels, UI hidden and
        // background, and each of them clears Glide's in-memory cache.
        if (level < ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            try {
                Glide.get(this).clearMemory()
            } catch (e: Exception) {
                if (errorString != e.toString()) {
                    DataManager.getInstance().doExceptionLog(ExceptionLogReq("YouTubeActivity_onTrimMemory", e.toString()))
                }
                e.printStackTrace()
            }
            Method.logE("YouTubeActivity", "LowMemory")
        }
    }

    /**
     * Registers this activity for playback and fullscreen events. The video is cued only on a
     * fresh player, because a restored player already holds its video. Cueing loads the video
     * without starting playback.
     */
    override fun onInitializationSuccess(provider: YouTubePlayer.Provider, player: YouTubePlayer, wasRestored: Boolean) {
        this.player = player
        player.run {
            this.setPlaybackEventListener(this@YouTubeActivity)
            this.setOnFullscreenListener(this@YouTubeActivity)
        }
        if (!wasRestored) {
            player.cueVideo(url)
        }
    }

    override fun onInitializationFailure(provider: YouTubePlayer.Provider?, error: YouTubeInitializationResult?) {
        try {
            // The library's error dialog uses request code 1. After the user dismisses it, a
            // message asks them to check the YouTube app. Either step may be missing when error is
            // null.
            val errorReason = error?.getErrorDialog(this, 1)
            errorReason?.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface?) {
                    DialogManager.getInstance().showMessage(this@YouTubeActivity, "There is a problem with your YouTube app,\nplease open it and make sure it is working properly,\nand finally return to iTalkuTalk to continue learning")
                }
            })
            errorReason?.show()
        } catch (e: Exception) {
            if (errorString != e.toString()) {
                DataManager.getInstance().doExceptionLog(ExceptionLogReq("YouTubeActivity_onInitializationFailure", e.toString()))
            }
            e.printStackTrace()
        }
    }

    override fun onFullscreen(fullScreen: Boolean) {
        this.fullScreen = fullScreen
    }

    /**
     * Every seek stops the caption poll, which onPlaying restarts. The tapped row is turned gray
     * and the other visible rows white. Adapter positions are converted to child indexes by
     * subtracting firstVisiblePosition, so tapping caption 12 with row 9 at the top colours child
     * 3. With no tapped caption the index is negative, getChildAt returns null and every row turns
     * white.
     */
    override fun onSeekTo(newPositionMillis: Int) {
        if (isCaptionEmpty) return
        cancelTimerTask()
        // The first seek after a caption tap only uses up the flag. Any other seek ends repeat
        // mode.
        if (isCaptionSeekTo) isCaptionSeekTo = false
        else isRepeatOpen = false
        clickPositionOfCaptionList.let { pos ->
            val cbPos = pos - findViewById<ListView>(R.id.captionListView).firstVisiblePosition
            val cbView = findViewById<ListView>(R.id.captionListView).getChildAt(cbPos)
            cbView?.setBackgroundColor(resources.getColor(R.color.gray_light, null))
            for (p in 0..findViewById<ListView>(R.id.captionListView).childCount) {
                if (p != cbPos) {
                    val v = findViewById<ListView>(R.id.captionListView).getChildAt(p)
                    v?.setBackgroundColor(resources.getColor(android.R.color.white, null))
                }
            }
        }
        clickPositionOfCaptionList = -1
    }

    /**
     * Polls the current caption every 800 ms, starting at once, on a daemon timer. The current
     * caption is the last one whose start time is at or before the playback time. With captions at
     * 0, 4.2 and 9.8 s, a time of 5.0 s picks index 1.
     */
    override fun onPlaying() {
        if (isCaptionEmpty) return
        findViewById<ImageView>(R.id.img_play).setImageResource(R.drawable.stop)
        cancelTimerTask()
        timer = Timer(true)
        timerTask = object : TimerTask() {
            override fun run() {
                val time = (player.exist()?.currentTimeMillis ?: 0) / 1000.0
                // The timer thread scans a copy of mainCaptionList, not the live list.
                val dataList = ArrayList<VideoDetailRes.Caption>().apply { this.addAll(mainCaptionList) }
                dataList.forEachIndexed { index, caption -> if (caption.time <= time && (index == dataList.size - 1 || dataList[index + 1].time > time)) {
                    runOnUiThread {
                        // Repeat mode lets the caption play once from its start. The first tick
                        // that finds a caption pauses playback and stops polling.
                        if (isRepeatOpen) {
                            player.exist()?.pause()
                            findViewById<ImageView>(R.id.img_play).setImageResource(R.drawable.play_all)
                            cancelTimerTask()
                            return@runOnUiThread
                        }
                        setCaptionBackground(index)
                        val listView = findViewById<ListView>(R.id.captionListView)
                        // Takes the middle row of the visible range. The list scrolls over 100 ms
                        // to put the caption halfway down its height only when that caption is not
                        // already the middle row.
                        val listIndex = listView.firstVisiblePosition + (listView.lastVisiblePosition - listView.firstVisiblePosition) / 2
                        if (listIndex != index) {
                            listView.smoothScrollToPositionFromTop(index, listView.measuredHeight / 2, 100)
                        }
                    }
                    // Returns from run, not just from the lambda, so the scan stops at the first
                    // match.
                    return
                } }
            }
        }
        timer.schedule(timerTask, 0, 800)
    }

    /**
     * Stopping ends repeat mode and redraws the open panel, which also resets its repeat icon to
     * the idle image.
     */
    override fun onStopped() {
        cancelTimerTask()
        if (isRepeatOpen) {
            if (expandPosition != -1) {
                isRepeatOpen = false
                setCaptionPanelView(expandPosition, true)
            }
        }
        findViewById<ImageView>(R.id.img_play).setImageResource(R.drawable.play_all)
    }

    override fun onPaused() {
        cancelTimerTask()
        player.exist()?.run {
            // Whole seconds only. A paused time under one second hides the tag, so no tag is
            // offered for the start of the video.
            sec = this.currentTimeMillis / 1000
            if (sec > 0) {
                // From 3600 s on, hours are shown: 3725 s becomes "01:02:05 X" and 125 s becomes
                // "02:05 X". The X invites a tap, which clears the tag.
                findViewById<TextView>(R.id.tv_time_tag).text = if (sec > 3599)
                    "${String.format("%02d:%02d:%02d", sec / 3600, sec % 3600 / 60, sec % 60)} X"
                else
                    "${String.format("%02d:%02d", sec / 60, sec % 60)} X"
                findViewById<TextView>(R.id.tv_time_tag).visibility = View.VISIBLE
            } else findViewById<TextView>(R.id.tv_time_tag).visibility = View.GONE
        }
        if (isRepeatOpen) {
            if (expandPosition != -1) {
                isRepeatOpen = false
                setCaptionPanelView(expandPosition, true)
            }
        }
        findViewById<ImageView>(R.id.img_play).setImageResource(R.drawable.play_all)
    }

    override fun onBuffering(isBuffering: Boolean) {}

    /**
     * Seeking triggers onSeekTo, which reads isCaptionSeekTo and clickPositionOfCaptionList, so
     * callers set those before or after calling as their highlight needs.
     */
    fun setVideoTime(millis: Int) {
        player.exist()?.seekToMillis(millis)
    }

    fun setOrientation(isSensor: Boolean) {
        requestedOrientation = when (isSensor) {
            true -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
            false -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Slot 3 saves or unsaves the video, slot 2 shares it and slot 1 opens the speaking rate
     * dialog. The save click sets its icon from isCollection before the server answers.
     */
    private fun setActionbar(videoID: String, videoURL: String, videoTitle: String, thumbnails: String) {

        findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(3, R.drawable.video_save_before)?.setOnClickListener {
            DataManager.getInstance().doVideoCollection(VideoCollectionReq(videoID, if (isCollection) 2 else 1))
            val res = if (isCollection) R.drawable.video_save else R.drawable.video_save_before
            findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(3, res)
        }
        findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(2, R.drawable.share_link)?.setOnClickListener(YouTubeSetActionbarClickListener(this, videoID, videoURL, videoTitle, thumbnails))
        findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(1, R.drawable.setting)?.setOnClickListener {
            val dialog = DialogManager.getInstance().showCustom(this, R.layout.dialog_speak_rate_setting)
            dialog?.let {
                val seekBar = it.findViewById<SeekBar>(R.id.sb_rate)
                val rateText = it.findViewById<TextView>(R.id.tv_rate)
                val okButton = it.findViewById<TextView>(R.id.tv_ok)
                val cancelButton = it.findViewById<TextView>(R.id.tv_cancel)
                var speakRate = DataManager.getInstance().sp?.run {
                    this.speakRate
                } ?: 0.1f
                // The stored rate is a fraction and the seek bar uses hundredths. A stored 0.8
                // becomes progress 80, shown as "0.8". A stored 0.0, or no preferences at all
                // (0.1), becomes 10.
                speakRate = if (speakRate == 0.0f) 10.0f else speakRate * 100
                // Shared between the seek bar and the confirm button
                val speakProgress = Ref.IntRef()
                speakProgress.element = speakRate.toInt()
                seekBar.progress = speakProgress.element
                rateText.text = (speakProgress.element.toFloat() / 100).toString()
                seekBar.setOnSeekBarChangeListener(YouTubeSetActionbarSpeakRateListener(speakProgress, seekBar, rateText))
                okButton.setOnClickListener(YouTubeSetActionbarConfirmListener(speakProgress))
                cancelButton.setOnClickListener(YouTubeSetActionbarCancelListener)
            }
        }
    }

    private fun initList() {
        // The header holds the comment input and time tag and scrolls with the comment list. The
        // list's load more calls onLoadMore.
        header = YouTubeHeader(this)
        findViewById<FooterListView>(R.id.listView).addHeaderView(header)
        findViewById<FooterListView>(R.id.listView).setXListViewListener(this)
    }

    private fun initCaptionList() {
        // Kept across calls so that a second call rebinds the same adapter and its list references
        // instead of replacing it.
        if (!this::captionAdapter.isInitialized) {
            captionAdapter = VideoCaptionAdapter(this, mainCaptionList, subCaptionList, editSubCaptionList, this.scrollToCaption)
        }
        findViewById<ListView>(R.id.captionListView).adapter = captionAdapter
    }

    /**
     * Turns the main caption language into the display name used in the record dialog totals. The
     * converted index is 1-based, so index 1 maps to the first entry of the array.
     */
    internal fun setStudyLanguage() {
        val languages = this.resources.getStringArray(R.array.languages_for_video_filter)
        val language: String
        this.mainCaptionLanguage.let {
            val languageIndex = Method.changeLanguageToNew(Method.getLanguageIndex(it))
            language = languages[languageIndex - 1]
        }
        this.studyLanguage = language
    }

    private fun setListen() {
        findViewById<TextView>(R.id.tv_time_tag).setOnClickListener {
            sec = 0
            it.visibility = View.GONE
        }
        // While the comment field has focus, the parent is told not to intercept touches, so
        // dragging scrolls the field instead of the list. Returning false lets the EditText handle
        // the touch as usual.
        findViewById<EditText>(R.id.ed_msg).setOnTouchListener { v, event ->
            if (findViewById<EditText>(R.id.ed_msg).hasFocus()) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_SCROLL -> {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }
        // Empty input sends nothing. The comment carries the paused time tag in seconds, or 0 when
        // none is set, and the tag is reset after sending.
        findViewById<TextView>(R.id.tv_send).setOnClickListener {
            if (findViewById<EditText>(R.id.ed_msg).text.isNotEmpty()) {
                val text = findViewById<EditText>(R.id.ed_msg).text.toString()
                DataManager.getInstance().doVideoSendMessage(VideoSendMessageReq(videoID, "", text, sec.toInt()))
                sec = 0
                itemPosition = -1
                findViewById<EditText>(R.id.ed_msg).text.clear()
                findViewById<TextView>(R.id.tv_time_tag).visibility = View.GONE
                Method.hideKeyBoard(this)
            }
        }
        // Tab 0 shows the caption group and any other tab shows the comment list. The no-caption
        // message follows the caption tab, and only while there are no captions.
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.run {
                    if (this.position == 0) {
                        isCaptionListPage = true
                        findViewById<Group>(R.id.group_caption).visibility = View.VISIBLE
                        findViewById<FooterListView>(R.id.listView).visibility = View.GONE
                        Method.hideKeyBoard(this@YouTubeActivity)
                        if (isCaptionEmpty) findViewById<TextView>(R.id.tv_no_caption).visibility = View.VISIBLE
                    }
                    else {
                        isCaptionListPage = false
                        findViewById<FooterListView>(R.id.listView).visibility = View.VISIBLE
                        findViewById<Group>(R.id.group_caption).visibility = View.GONE
                        if (isCaptionEmpty) findViewById<TextView>(R.id.tv_no_caption).visibility = View.GONE
                    }
                }
            }
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

        })
        // The collected-caption list needs at least one collected caption. Otherwise the user is
        // told to long-press a word to open the dictionary.
        findViewById<ImageView>(R.id.img_collection_list).setOnClickListener {
            if (collectionCaptionList.size > 0) {
                val fragment = YouTubeCaptionCollectionListFragment()
                val bundle = Bundle().apply {
                    this.putBoolean("IsChineseSimple", captionMode == CaptionMode.Simple || captionMode == CaptionMode.SimpleBilingual)
                    this.putString("VideoID", videoID)
                    this.putString("MainCaptionLanguage", mainCaptionLanguage)
                    this.putString("SubCaptionLanguage", subCaptionLanguage)
                    this.putInt("TranslatedLanguage", translatedLanguage)
                    this.putSerializable("CollectionList", collectionList)
                }
                fragment.arguments = bundle
                fragment.show(this.supportFragmentManager, fragment.javaClass.simpleName)
                player.exist()?.pause()
            } else {
                showSnackBar(getString(R.string.please_long_press_word_to_open_dictionary))
            }
        }
        findViewById<ImageView>(R.id.img_collection).setOnClickListener {
            if (!isCaptionEmpty) {
                // Pan mode is set while the test fragment is open. onBackPressed switches back to
                // resize when it closes.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                findViewById<FrameLayout>(R.id.fl_fragment).visibility = View.VISIBLE
                val fragment = VideoTestFragment()
                val bundle = Bundle()
                if (expandPosition != -1) setCaptionPanelView(expandPosition, false)
                bundle.putBoolean("IsChineseSimple", captionMode == CaptionMode.Simple || captionMode == CaptionMode.SimpleBilingual)
                bundle.putString("VideoID", videoID)
                bundle.putString("VideoURL", videoUrl)
                bundle.putString("Url", audioUrl)
                // Starts the test at the caption last tapped or played, or at the first caption
                // when none has been.
                bundle.putInt("Position", if (currentPositionOfCaptionList != -1)
                    currentPositionOfCaptionList
                else
                    0)
                bundle.putString("CaptionLanguage", mainCaptionLanguage)
                bundle.putString("SubCaptionLanguage", subCaptionLanguage)
                bundle.putInt("TranslatedLanguage", translatedLanguage)
                bundle.putSerializable("CaptionList", mainCaptionList)
                bundle.putSerializable("SubCaptionList", subCaptionList)
                // The running totals go in and onBackPressed copies them back out, so the
                // fragment's progress updates this screen.
                bundle.putInt("TotalCorrectCount", totalCorrectCount)
                bundle.putInt("TotalRecordCount", totalRecordCount)
                bundle.putInt("AllLanguageCorrectCount", allLanguageCorrectCount)
                bundle.putStringArrayList("VocabularyIDList", vocabularyIDList)
                bundle.putStringArrayList("CollectionList", collectionCaptionList)
                bundle.putFloat("QuizPronunceState", quizPronunceState)
                fragment.arguments = bundle
                Method.switchTo(this, fragment, bundle)
                player.exist()?.pause()
            } else {
                Toast.makeText(this, getString(R.string.no_practical_sentences), Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<ImageView>(R.id.img_speech).setOnClickListener {
            if (!isCaptionEmpty) {
                captionAdapter.setCaptionPopup()
            } else {
                Toast.makeText(this, getString(R.string.no_identifiable_subtitles), Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<ImageView>(R.id.img_play).setOnClickListener {
            player.exist()?.run {
                if (this.isPlaying) {
                    this.pause()
                } else {
                    isRepeatOpen = false
                    if (expandPosition != -1) setCaptionPanelView(expandPosition, false)
                    this.play()
                }
            }
        }

        // Cycles the caption mode. Main goes to Bilingual, Bilingual to Sub and Sub back to Main
        // when sub captions exist. Without them, Main and Bilingual move to Simple only if the
        // first caption has simplified text, and otherwise a toast shows and nothing changes. The
        // Chinese modes go Simple, SimpleBilingual, Tradition, TraditionBilingual, then back to
        // Simple, and the bilingual steps are skipped without sub captions.
        findViewById<ImageView>(R.id.img_caption).setOnClickListener {
            if (isCaptionEmpty) {
                Toast.makeText(this, getString(R.string.no_switchable_subtitles), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val isBilingual = subCaptionList.isNotEmpty()
            // Indexing the first caption relies on isCaptionEmpty being false only when
            // mainCaptionList has entries.
            val isHasSimple = mainCaptionList[0].contentSimple.isNotEmpty()
            captionMode = when (this.captionMode) {
                CaptionMode.Main -> {
                    if (isBilingual)
                        CaptionMode.Bilingual
                    else {
                        if (isHasSimple)
                            CaptionMode.Simple
                        else {
                            Toast.makeText(this, "${getString(R.string.current_only_available)} $mainCaptionLanguage", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                    }
                }
                CaptionMode.Sub -> {
                    CaptionMode.Main
                }
                CaptionMode.Bilingual -> {
                    if (isBilingual)
                        CaptionMode.Sub
                    else {
                        if (isHasSimple)
                            CaptionMode.Simple
                        else {
                            Toast.makeText(this, "${getString(R.string.current_only_available)} $mainCaptionLanguage", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                    }
                }
                CaptionMode.Simple -> {
                    if (isBilingual)
                        CaptionMode.SimpleBilingual
                    else
                        CaptionMode.Tradition
                }
                CaptionMode.SimpleBilingual -> {
                    CaptionMode.Tradition
                }
                CaptionMode.Tradition -> {
                    if (isBilingual) CaptionMode.TraditionBilingual
                    else CaptionMode.Simple
                }
                CaptionMode.TraditionBilingual -> {
                    CaptionMode.Simple
                }
            }
            // The mode is stored by ordinal per main language, so reordering CaptionMode would
            // change what saved values mean.
            DataManager.getInstance().sp?.setVideoCaptionMode(mainCaptionLanguage, captionMode.ordinal)
            setCaptionImage()
            changeCaptionMode()
            captionAdapter.notifyDataSetChanged()
        }
        captionAdapter.setCaptionListener(object : VideoCaptionAdapter.CaptionListener {
            // While paused, tapping a caption toggles its panel and collapses any other open
            // panel. Whether playing or paused, it then seeks to the caption's start and marks it
            // as tapped, so the onSeekTo that follows keeps repeat mode and highlights that row.
            override fun onCaptionOutsideClick(position: Int) {
                player.exist()?.run {
                    try {
                        if (!this.isPlaying) {
                            val isExpand = expandPosition != position
                            if (isExpand && expandPosition != -1) setCaptionPanelView(expandPosition, false)
                            isRepeatOpen = false
                            this.pause()
                            this@YouTubeActivity.expandPosition = if (isExpand) position else -1
                            setCaptionPanelView(position, isExpand)
                        }
                    } catch (e: Exception) {
                        if (errorString != e.toString()) {
                            DataManager.getInstance().doExceptionLog(ExceptionLogReq("YouTubeActivity_onCaptionOutsideClick", e.toString()))
                        }
                        e.printStackTrace()
                    }
                }
                isRepeatOpen = false
                isCaptionSeekTo = true
                setVideoTime(mainCaptionList[position].time.toInt() * 1000)
                clickPositionOfCaptionList = position
                currentPositionOfCaptionList = position
            }

            // Collapses the previously open panel before opening a new one. It then pauses, seeks
            // to the caption's start and marks it as both tapped and current.
            override fun onExpand(position: Int, isExpand: Boolean, lastPosition: Int) {
                if (isExpand && lastPosition != -1) {
                    setCaptionPanelView(lastPosition, false)
                }
                isRepeatOpen = false
                player.exist()?.pause()
                expandPosition = if (isExpand) position else -1
                setCaptionPanelView(position, isExpand)
                isRepeatOpen = false
                isCaptionSeekTo = true
                setVideoTime(mainCaptionList[position].time.toInt() * 1000)
                clickPositionOfCaptionList = position
                currentPositionOfCaptionList = position
            }

            override fun onScroll(position: Int) {
                findViewById<ListView>(R.id.captionListView).setSelection(position)
            }
        })
        captionAdapter.setCaptionPanelListener(object : CaptionPanelHandler(this) {
            // For the same language the existing caption edit is offered. Otherwise the offer is
            // the user's saved translation for that row, or empty text when there is none.
            override fun onEditClick(position: Int, isSameLanguage: Boolean) {
                val caption = mainCaptionList[position]
                val userEdit = if (isSameLanguage)
                    caption.contentUserEdit
                else
                    editSubCaptionList.firstOrNull { it.postion == position && it.caption.isNotEmpty() }?.caption ?: ""
                showUserEditDialog(caption.content, userEdit, isSameLanguage)
            }

            // speechPosition must be set before the dialog opens, because the dialog and the
            // recognizer results read it.
            override fun onStudentCornerClick(position: Int) {
                player.exist()?.pause()
                speechPosition = position
                this@YouTubeActivity.showRecordDialog(position)
            }

            override fun onMemoryChartClick(position: Int) {
                player.exist()?.pause()
                this@YouTubeActivity.showMemoryChart()
            }

            override fun onEditorsClick(position: Int) {
                // Opens only when there is a main editor or any translation edit at all. The check
                // does not look at the row's own translation edits.
                if (captionAdapter.getMainEditor(position).isNotEmpty() || editSubCaptionList.isNotEmpty()) {
                    val main = this@YouTubeActivity.captionAdapter.getMainEditor(position)
                    val vice = this@YouTubeActivity.captionAdapter.getViceEditor(position)
                    this@YouTubeActivity.showEditorDialog(main, vice)
                }
            }

            override fun onRecordClick(position: Int) {
                this@YouTubeActivity.showRecordingDialog(position)
            }

            // Pauses, jumps to the caption's start and plays again with the repeat flag, so the
            // poll pauses once this caption has been reached.
            override fun onRepeatClick(position: Int, isRepeat: Boolean) {
                player.exist()?.run {
                    this.pause()
                    setVideoTime(mainCaptionList[position].time.toInt() * 1000)
                    isRepeatOpen = isRepeat
                    this.play()
                }
            }

            override fun onVolumeClick(language: String, text: String) {
                player.exist()?.pause()
                speakText(language, text)
            }
        })
    }

    internal fun changeCaptionMode() {
        captionAdapter.changeCaptionMode(captionMode)
    }

    /**
     * Marks the current row gray and resets only the row directly above it to white. With row 5 at
     * the top and position 8, child 3 turns gray and child 2 white.
     */
    internal fun setCaptionBackground(position: Int) {
        val currentPos = position - findViewById<ListView>(R.id.captionListView).firstVisiblePosition
        val cbView = findViewById<ListView>(R.id.captionListView).getChildAt(currentPos)
        cbView?.setBackgroundColor(resources.getColor(R.color.gray_light, null))
        val lastView = findViewById<ListView>(R.id.captionListView).getChildAt(currentPos - 1)
        lastView?.setBackgroundColor(resources.getColor(android.R.color.white, null))
    }

    /**
     * The adapter is told the expanded position so that rows drawn later match. The visible row,
     * when on screen, is changed directly. Expanding the last caption selects it, scrolling the
     * list to that row.
     */
    internal fun setCaptionPanelView(position: Int, isVisible: Boolean) {
        captionAdapter.setRepeatStatus(false)
        captionAdapter.setExpandPosition(if (isVisible) position else -1)
        val captionPos = position - findViewById<ListView>(R.id.captionListView).firstVisiblePosition
        val captionView = findViewById<ListView>(R.id.captionListView).getChildAt(captionPos)
        captionView?.findViewById<Group>(R.id.group_panel)?.visibility = if (isVisible) View.VISIBLE else View.GONE
        captionView?.findViewById<ImageView>(R.id.img_repeat)?.setImageResource(R.drawable.repeat)
        if (isVisible) {
            val count = mainCaptionList.size
            if (position == count - 1) findViewById<ListView>(R.id.captionListView).setSelection(position)
        }
        captionView?.findViewById<ImageView>(R.id.img_speech)?.let { imgSpeech ->
            captionView.findViewById<ImageView>(R.id.img_repeat)?.let { imgRepeat ->
                val info = mainCaptionList[position]
                // An open panel on a never-practiced caption shows an animated hint. It is posted
                // so that imgRepeat has been measured and its width and height can size the GIF,
                // and it is skipped when the activity is closing or memory is low.
                if (isVisible && info.practiceCount == 0) {
                    if (!isDestroyed && !isFinishing && !getAvailableMemory().lowMemory) {
                        imgRepeat.post {
                            Glide.with(this)
                                    .asGif()
                                    .load(R.raw.speech_practice)
                                    .override(imgRepeat.width, imgRepeat.height)
                                    .into(imgSpeech)
                        }
                    }
                } else
                    if (!isVisible) {
                        // A closed panel shows a static icon. Red means never practiced, black
                        // means at least one correct attempt and blue means practiced without a
                        // correct one. Clearing the Glide request first keeps a pending GIF load
                        // from replacing the icon.
                        val imgId = if (info.practiceCount == 0) {
                            R.drawable.speech_practice_red
                        } else if (info.correctCount > 0) {
                            R.drawable.speech_practice_black
                        } else {
                            R.drawable.speech_practice_blue
                        }
                        Glide.with(this)
                                .clear(imgSpeech)
                        imgSpeech.setImageResource(imgId)
                    }
            }
        }
    }

    private fun cancelTimerTask() {
        // Cancelling a Timer makes it unusable, which is why onPlaying always builds a new one.
        // The cancel is skipped while there are no captions.
        if (this::timer.isInitialized && this::timerTask.isInitialized && !this.isCaptionEmpty) {
            timer.cancel()
            timer.purge()
            timerTask.cancel()
        }
    }

    /**
     * The duration metadata is a string of milliseconds. Any failure, including a missing file or
     * a null value rejected by parseInt, gives 0, and the retriever is released on both paths.
     */
    private fun getDuration(path: String): Int {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(path)
            val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            return Integer.parseInt(duration)
        } catch (e: Exception) {
            if (errorString != e.toString()) {
                DataManager.getInstance().doExceptionLog(ExceptionLogReq("YouTubeActivity_getDuration", e.toString()))
            }
            return 0
        } finally {
            mmr.release()
        }
    }

    private fun initRecognizer() {
        recognizer = SpeechRecognizerManager(this, object : SpeechRecognizerManager.SpeechRecognizerListener {
            override fun onReadyForSpeech() {
                // Correct-word marks are cleared when the recognizer becomes ready, so each
                // attempt starts unmarked.
                compareManager.resetCorrectIndexList()
                img_record?.alphaAnimation(true)
            }

            override fun onEndOfSpeech() {
                img_record?.setImageResource(R.drawable.record2)
                img_record?.alphaAnimation(false)
                isRecording = false
            }

            override fun onError() {
                img_record?.setImageResource(R.drawable.record2)
                tv_recording?.text = getString(R.string.try_again)
                img_record?.alphaAnimation(false)
                isRecording = false
            }

            // The recognized answer is compared with the original and simplified text of the
            // caption at speechPosition. The first value of the returned pair replaces the
            // dialog's topic text and the second is truncated to a whole percent before it is
            // shown and recorded.
            override fun onResults(answer: String) {
                val isTraditional = captionMode == CaptionMode.Simple || captionMode == CaptionMode.SimpleBilingual
                tv_result?.text = if (isTraditional) ZhConverterUtil.toSimple(answer) else answer
                val o = mainCaptionList[speechPosition]
                val res = compareManager.getWordResult(this@YouTubeActivity, isTraditional, answer, o.content, o.contentSimple)
                val answerWord = res.first
                val rate = res.second.toInt()
                tv_topic?.text = answerWord
                tv_rate?.text = "$rate %"
                setRecordView(false)
                img_record?.alphaAnimation(false)
                recordPracticeCount(rate)
            }
        })
    }

    /**
     * Keeps the dialog's views in fields so that the recognizer callbacks can update them, and
     * starts listening as soon as the dialog opens. The image button then toggles recognition, and
     * dismissing the dialog stops any recognition still running.
     */
    internal fun showRecordDialog(position: Int) {
        val dialog = DialogManager.getInstance().showCustom(this, R.layout.dialog_record)
        dialog?.let {
            tv_topic = it.findViewById(R.id.tv_topic)
            tv_result = it.findViewById(R.id.tv_result)
            tv_rate = it.findViewById(R.id.tv_rate)
            tv_count = it.findViewById(R.id.tv_count)
            tv_total_correct_count = it.findViewById(R.id.tv_total_correct_count)
            tv_recording = it.findViewById(R.id.tv_recording)
            img_record = it.findViewById(R.id.img_record)
            val img_collection = it.findViewById<ImageView>(R.id.img_collection)
            val isTraditional = (captionMode == CaptionMode.Simple || captionMode == CaptionMode.SimpleBilingual)
            val contentEn = mainCaptionList[position].content
            tv_topic?.text = if (isTraditional) mainCaptionList[position].contentSimple else contentEn
            // Reads speechPosition, not position, so it relies on the caller having set
            // speechPosition to the same caption.
            tv_count?.text = getCorrectPracticeText(mainCaptionList[speechPosition])
            tv_total_correct_count?.text = "[$studyLanguage] ${getString(R.string.count_total_correct)}：$totalCorrectCount\n[${getString(R.string.all)}] ${getString(R.string.count_total_correct)}：$allLanguageCorrectCount"
            recognizer.start(this.mainCaptionLanguage)
            isRecording = true
            setRecordView(true)
            img_record?.setOnClickListener {
                if (!isRecording) {
                    setRecordView(true)
                    recognizer.start(this.mainCaptionLanguage)
                    isRecording = true
                } else {
                    recognizer.stop()
                    isRecording = false
                }
            }
            DialogManager.getInstance().dialog?.setOnDismissListener {
                if (isRecording) {
                    recognizer.stop()
                    isRecording = false
                }
            }
            // Shared with the collection toggle
            val isCollection = Ref.BooleanRef()
            isCollection.element = collectionCaptionList.contains(contentEn)
            img_collection.setImageResource(if (isCollection.element) R.drawable.voc_collection else R.drawable.voc_collection_before)
            img_collection.visibility = View.VISIBLE
            img_collection.setOnClickListener(RecordDialogCollectionClickListener(isCollection, contentEn, img_collection, this, position))
        }
    }

    private fun setRecordView(isRecording: Boolean) {
        tv_result?.visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
        tv_rate?.visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
        tv_recording?.visibility = if (isRecording) View.VISIBLE else View.GONE
        tv_recording?.text = getString(R.string.recording_ai)
        val imgId = if (isRecording) R.drawable.record_stop2 else R.drawable.record2
        img_record?.setImageResource(imgId)
    }

    /**
     * A rate of 85 or more counts as correct: 85 sends status 1 and 84 sends status 2. The local
     * counters change at once, without waiting for the server.
     */
    private fun recordPracticeCount(rate: Int) {
        val isCorrect = rate >= 85
        val status = if (isCorrect) 1 else 2
        val content = mainCaptionList[speechPosition].content
        val req = StudyVocabularySpeechRecordReq("", status, videoID, content, rate)
        DataManager.getInstance().doStudyVocabularySpeechRecord(req)
        mainCaptionList[speechPosition].practiceCount += 1
        if (isCorrect) {
            mainCaptionList[speechPosition].correctCount += 1
        }
        // The totals grow only on a caption's first correct attempt and only while its
        // pronunciation is not already marked accomplished, so repeating a sentence never counts
        // twice.
        if (isCorrect && mainCaptionList[speechPosition].correctCount == 1 && mainCaptionList[speechPosition].pronounceAccomplish == 0) {
            totalCorrectCount += 1
            allLanguageCorrectCount += 1
        }
        tv_count?.text = getCorrectPracticeText(mainCaptionList[speechPosition])
        tv_total_correct_count?.text = "[$studyLanguage] ${getString(R.string.count_total_correct)}：$totalCorrectCount\n[${getString(R.string.all)}] ${getString(R.string.count_total_correct)}：$allLanguageCorrectCount"
        captionAdapter.notifyDataSetChanged()
    }

    /**
     * Reports the share of distinct caption texts that have been practiced at least once;
     * correctness is not checked. Only the first caption with a given text is examined. For
     * example, 5 distinct texts with 2 of them practiced gives 40. With no captions it returns
     * before setting any result.
     */
    private fun updateVideoListPracticeRate() {
        val set = LinkedHashSet<String>()
        var correctCount = 0
        mainCaptionList.forEachIndexed { index, caption ->
            if (!set.contains(caption.content)) {
                set.add(caption.content)
                if (caption.practiceCount > 0) correctCount += 1
            }
        }
        val dataSize = set.size.let { if (it != 0) it else null } ?: return
        val rate = (correctCount.toFloat() / dataSize) * 100
        val intent = Intent()
        val bundle = Bundle().apply {
            this.putString("VideoID", videoID)
            this.putInt("PracticeRate", rate.roundToInt())
        }
        setResult(Activity.RESULT_OK, intent.putExtras(bundle))
    }

    /**
     * Uses the same distinct-text calculation as the value returned to the caller and shows it
     * here. 0% is red and other values orange. At 100% the bar is replaced by a medal. The value
     * is then written into the cached study log.
     */
    internal fun updatePracticeRate() {
        val set = LinkedHashSet<String>()
        var correctCount = 0
        mainCaptionList.forEachIndexed { index, caption ->
            if (!set.contains(caption.content)) {
                set.add(caption.content)
                if (caption.practiceCount > 0) correctCount += 1
            }
        }
        val dataSize = set.size.let { if (it != 0) it else null } ?: return
        val rate = ((correctCount.toFloat() / dataSize) * 100).roundToInt()
        findViewById<TextView>(R.id.tv_practice_rate).text = "$rate%"
        findViewById<TextView>(R.id.tv_practice_rate).setTextColor(Color.parseColor(if (rate == 0) "#FF3B3B" else "#FFA665"))
        findViewById<ProgressBar>(R.id.pb_practice).progress = rate
        findViewById<TextView>(R.id.tv_practice_rate).visibility = if (rate == 100) View.GONE else View.VISIBLE
        findViewById<ProgressBar>(R.id.pb_practice).visibility = if (rate == 100) View.GONE else View.VISIBLE
        findViewById<ImageView>(R.id.img_medal).visibility = if (rate == 100) View.VISIBLE else View.GONE
        saveVideoStudyLog(rate)
    }

    /**
     * Uses the same colour rules as the collapsed speech icon: red for never practiced, black
     * after a correct attempt, blue otherwise.
     */
    private fun getCorrectPracticeText(item: VideoDetailRes.Caption): SpannableStringBuilder {
        val color = when {
            item.practiceCount == 0 -> R.color.num_red
            item.correctCount > 0 -> R.color.num_black
            else -> R.color.num_blue
        }
        val text = SpannableStringBuilder(getString(R.string.count_correct, item.correctCount))
        text.setSpan(ForegroundColorSpan(resources.getColor(color, null)), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return text
    }

    /**
     * Probes the player by reading isPlaying, because a released player throws
     * IllegalStateException. In that case the failure is logged, the fragment is initialized again
     * so that onInitializationSuccess can supply a new player, and null is returned so that
     * callers using ?. skip their call.
     */
    internal fun YouTubePlayer?.exist() = if (this != null) {
        try {
            this.isPlaying
            this
        } catch (e: IllegalStateException) {
            if (errorString != e.toString()) {
                DataManager.getInstance().doExceptionLog(ExceptionLogReq("YouTubeActivity_YouTubePlayer", e.toString()))
            }
            val fragment = supportFragmentManager.findFragmentById(R.id.videoFragment)
            val videoFragment = fragment as? YouTubePlayerSupportFragment
            if (videoFragment != null)
                try {
                    videoFragment.initialize("null", this@YouTubeActivity)
                } catch (e: IllegalStateException) {
                    //重覆註冊同樣的例外狀況用
                    if (errorString != e.toString()) {
                        DataManager.getInstance().doExceptionLog(ExceptionLogReq("YouTubeActivity_YouTubePlayer_initialize", e.toString()))
                    }
                    e.printStackTrace()
                }
            null
        }
    } else null

    /**
     * A non-extension form under the JVM name existPlayer, for code that holds a player reference
     * and wants the same check.
     */
    @JvmName("existPlayer")
    internal fun exist(player: YouTubePlayer?) = player.exist()

    /** Offers the short link of this video to the apps that can send text. */
    fun doShare(shortLink: String, flowChartLink: String) {
        Method.logE("flowChartLink", flowChartLink)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link))
            putExtra(Intent.EXTRA_TEXT, shortLink)
        }
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_link)))
    }

    /**
     * Recordings are kept under filesDir/record, named by position, caption text and video ID,
     * with slashes replaced so the text cannot create folders. Position 3 with caption "a/b"
     * becomes "3-a_b-<videoID>.mp3". The user's edit is used for the name when one exists, so
     * editing a caption makes any earlier recording no longer found.
     */
    internal fun showRecordingDialog(position: Int) {
        val dialog = DialogManager.getInstance().showCustom(this, R.layout.dialog_record_local)
        dialog?.let {
            val img_record = it.findViewById<ImageView>(R.id.img_record_only)
            val img_play = it.findViewById<ImageView>(R.id.img_my_record_play)
            val img_editCaption = it.findViewById<ImageView>(R.id.img_editCaption)
            val tv_record_sentence_count = it.findViewById<TextView>(R.id.tv_record_sentence_count)
            val group_has_record_file = it.findViewById<Group>(R.id.group_has_record_file)
            val tv_record_hint = it.findViewById<TextView>(R.id.tv_record_hint)
            val tv_record_duration = it.findViewById<TextView>(R.id.tv_record_duration)
            val tv_origin = it.findViewById<TextView>(R.id.tv_origin)
            val tv_translation = it.findViewById<TextView>(R.id.tv_edit)
            val isUserEdit = mainCaptionList[position].contentUserEdit.isNotEmpty()
            val isTraditional = (captionMode == CaptionMode.Simple || captionMode == CaptionMode.SimpleBilingual)
            val caption = if (isUserEdit) mainCaptionList[position].contentUserEdit else mainCaptionList[position].content
            val dir = this.filesDir.absolutePath + "/record"
            val mDir = File(dir)
            if (!mDir.exists()) mDir.mkdirs()
            val fileName = "$position-${caption.replace("/", "_")}-$videoID.mp3"
            val targetFile = File(mDir, fileName)
            val manager = VoicePlayManager(this)
            // Shared with the play and dismiss listeners
            val mediaPlayer = Ref.ObjectRef<MediaPlayer>()
            mediaPlayer.element = MediaPlayer()
            val vice = if (isUserEdit) mainCaptionList[position].contentUserEdit else mainCaptionList[position].content
            val userEditTranslation = editSubCaptionList.firstOrNull { it.postion == position && it.caption.isNotEmpty() }?.caption
            // The translation shown falls back in order to the user's saved translation, then the
            // sub caption at this position, then the no-caption text.
            val translateUserEdit = userEditTranslation
                    ?: if (subCaptionList.isNotEmpty())
                subCaptionList[position].content
            else
                getString(R.string.no_caption)
            tv_origin.text = vice
            tv_translation.text = translateUserEdit
            tv_translation.visibility = if (this.mainCaptionLanguage == this.subCaptionLanguage) View.GONE else View.VISIBLE
            img_editCaption.setOnClickListener(RecordingDialogEditClickListener(vice, translateUserEdit, this, position))
            if (targetFile.exists()) {
                // Milliseconds become whole seconds, and a file under one second still shows
                // 00:01. For example, 75000 ms shows as 01:15.
                val duration = getDuration(targetFile.absolutePath) / 1000
                var sec = duration % 60
                if (duration == 0) sec = 1
                val min = duration / 60
                tv_record_duration?.text = String.format("%02d:%02d", min, sec)
                group_has_record_file.visibility = View.VISIBLE
                tv_record_hint.visibility = View.GONE
            } else {
                group_has_record_file.visibility = View.GONE
                tv_record_hint.visibility = View.VISIBLE
            }
            tv_record_sentence_count.text = this.getString(R.string.echo_method_accumulate_practice_sentences, totalRecordCount)
            // Holding the record button records into the target file after a 500 ms delay. The
            // listener updates the count, the duration and the record or hint views when recording
            // ends.
            manager.setRecordFileName(targetFile.absolutePath)?.setDelayedRecord(500)?.setOnTouchAudioRecord(img_record, RecordingDialogListener(tv_record_sentence_count, tv_record_duration, group_has_record_file, tv_record_hint, this, position))
            img_play.setOnClickListener(RecordPlayClickListener(mediaPlayer, targetFile, this, position))
            DialogManager.getInstance().dialog?.setOnDismissListener(VoicePlayDismissListener(manager, mediaPlayer))
        }
    }

    /**
     * For the same language the translation area is hidden and only the caption can be edited.
     * Each listener receives the original caption and translation so that the reset buttons can
     * restore them and the confirm button can compare against them.
     */
    internal fun showUserEditDialog(caption: String, translation: String, isSameLanguage: Boolean) {
        val dialog = DialogManager.getInstance().showCustom(this, R.layout.dialog_translation_edit, true)
        dialog?.let {
            val ed_caption = it.findViewById<EditText>(R.id.ed_caption)
            val ed_translation = it.findViewById<EditText>(R.id.ed_translation)
            val tv_send = it.findViewById<TextView>(R.id.tv_ok)
            val tv_origin = it.findViewById<TextView>(R.id.tv_origin)
            val tv_translation = it.findViewById<TextView>(R.id.tv_edit)
            val tv_cancel = it.findViewById<TextView>(R.id.tv_cancel)
            val img_google = it.findViewById<ImageView>(R.id.img_google)
            val img_caption_return = it.findViewById<ImageView>(R.id.img_caption_return)
            val img_translation_return = it.findViewById<ImageView>(R.id.img_translation_return)
            val cl_edit = it.findViewById<ConstraintLayout>(R.id.cl_edit)
            val cl_edit_layout = it.findViewById<ConstraintLayout>(R.id.cl_edit_layout)
            val cl_caption = it.findViewById<ConstraintLayout>(R.id.cl_caption)
            if (isSameLanguage) {
                cl_edit.visibility = View.GONE
            } else {
                ed_translation.setText(translation)
                ed_translation.setOnTouchListener(CaptionEditTouchListener(tv_origin, ed_caption, cl_caption, tv_translation, ed_translation, cl_edit_layout, this, isSameLanguage, translation, caption))
                // Without sub captions there is no machine translation to reset to, so that reset
                // button is hidden.
                if (subCaptionList.isEmpty())
                    img_translation_return.visibility = View.GONE
                else
                    img_translation_return.setOnClickListener(TranslationResetClickListener(ed_translation, this, isSameLanguage, translation, caption))
                img_google.setOnClickListener(TranslateClickListener(ed_caption, ed_translation, this, isSameLanguage, translation, caption))
            }
            ed_caption.setText(caption)
            ed_caption.setOnTouchListener(OriginTouchListener(tv_translation, ed_translation, cl_edit_layout, tv_origin, ed_caption, cl_caption, this, isSameLanguage, translation, caption))
            img_caption_return.setOnClickListener(CaptionResetClickListener(ed_caption, this, isSameLanguage, translation, caption))
            tv_send.setOnClickListener(EditConfirmClickListener(ed_caption, ed_translation, this, isSameLanguage, translation, caption))
            tv_cancel.setOnClickListener(CancelDialogListener)
        }
    }

    private fun showMemoryChart() {
        DialogManager.getInstance().showCustom(this, R.layout.dialog_memory_chart)
    }

    internal fun showEditorDialog(main: String, vice: Array<String>) {
        val dialog = DialogManager.getInstance().showCustom(this, R.layout.dialog_editors)
        dialog?.let {
            val tv_mainEditor = it.findViewById<TextView>(R.id.tv_mainEditor)
            val tv_viceEditor = it.findViewById<TextView>(R.id.tv_viceEditor)
            player.exist()?.pause()
            tv_mainEditor.text = main
            var others = ""
            // Joins editor names with ", ", so [A, B, C] shows as "A, B, C". An empty array shows
            // the no-rank text instead.
            vice.forEachIndexed { index, s -> others += if (index == 0) s else ", $s" }
            tv_viceEditor.text = if (vice.isEmpty()) getString(R.string.no_rank) else others
        }
    }

    private fun setReloadTimer() {
        // Not a daemon timer. The task runs once, three seconds after scheduling.
        timerReload = Timer()
        timerTaskReload = object : TimerTask() {
            override fun run() {
                DataManager.getInstance().doVideoDetail(VideoDetailReq(videoID, videoUrl, 0))
            }
        }
        timerReload.schedule(timerTaskReload, 3000)
    }

    /**
     * Applies to the caption at currentPositionOfCaptionList. Empty caption input keeps the
     * existing edit, or the original text when there is none. Empty translation input falls back
     * to the saved translation, then the sub caption, then empty text. A request is sent and the
     * list redrawn only when either value actually changed.
     */
    internal fun setUserEdit(editCaption: String, editTranslation: String, isSameLanguage: Boolean) {
        var isChanged = false
        val index = currentPositionOfCaptionList
        val item = mainCaptionList[index]
        val caption = if (editCaption.isEmpty()) if (item.contentUserEdit.isEmpty()) item.content else item.contentUserEdit else editCaption
        if (item.contentUserEdit != caption) {
            item.contentUserEdit = caption
            isChanged = true
        }
        val translation = if (editTranslation.isEmpty()) {
            editSubCaptionList.find { it.postion == index && it.caption.isNotEmpty() }?.caption ?: if (subCaptionList.isNotEmpty()) subCaptionList[index].content else ""
        } else {
            editTranslation
        }
        // An existing override for this position is updated in place. A new one is added when
        // there are no sub captions or when the text differs from the sub caption, so an override
        // equal to the sub caption is never stored.
        if (editSubCaptionList.any { it.postion == index }) {
            editSubCaptionList.find { it.postion == index }?.run {
                if (this.caption != translation) {
                    this.caption = translation
                    isChanged = true
                }
            }
        } else if (subCaptionList.isEmpty()) {
            editSubCaptionList.add(UserEditTranslation(index, translation))
            isChanged = true
        } else if (subCaptionList[index].content != translation) {
            editSubCaptionList.add(UserEditTranslation(index, translation))
            isChanged = true
        }
        Method.logE("setCaption", caption)
        Method.logE("setTranslation", translation)
        if (isChanged) {
            // The language argument is 0 for same-language edits, otherwise the index of the sub
            // caption language. The current time in milliseconds is sent as a string.
            DataManager.getInstance().doVideoEdit(VideoEditReq(if (isSameLanguage) 0 else Method.getLanguageIndex(subCaptionLanguage), System.currentTimeMillis().toString(), videoID, item.content, caption, translation))
            captionAdapter.notifyDataSetChanged()
        }
    }

    private fun cancelTimerTaskReload() {
        if (this::timerReload.isInitialized && this::timerTaskReload.isInitialized) {
            timerReload.cancel()
            timerReload.purge()
            timerTaskReload.cancel()
        }
    }

    /**
     * Writes the current captions into the first caption result of the cached detail and merges
     * each translation override into that caption's userTranslation entry for the sub language,
     * updating it when present and adding it otherwise. The user's collection entry is then added
     * or removed to match isCollection, and the whole response is stored as JSON under the video
     * ID.
     */
    private fun saveVideoDetail() {
        saveJson.result?.let {
            val languageIndex = Method.getLanguageIndex(subCaptionLanguage)
            it.videoInfo.captionResult.results[0].run {
                this.captions = mainCaptionList.toTypedArray()
                var count = 0
                for (data in editSubCaptionList) {
                    val obj = VideoDetailRes.UserTranslation(languageIndex, data.caption)
                    val has = it.videoInfo.captionResult.results[0].captions[data.postion].userTranslation.find {
                        return@find it.language == languageIndex
                    }
                    has?.content = data.caption
                    if (has == null)
                        it.videoInfo.captionResult.results[0].captions[data.postion].userTranslation.add(obj)
                    count += 1
                }
            }
            val collections = it.collections
            val hadCollection = collections.any { it.userID == userID }
            if (!hadCollection && isCollection) {
                collections.add(VideoDetailRes.Collections(userID, "", ""))
            } else if (hadCollection && !isCollection) {
                val data = collections.firstOrNull{ it.userID == userID}
                data?.let { collections.remove(it) }
            } else {
            }
        }
        val gson = Gson().toJson(saveJson)
        this.videoID.let { s ->
            DataManager.getInstance().setLocalData(VideoDetailRes::class.java, gson, s)
        }
    }

    /**
     * Moves this video's entry to the front of the cached study log with the new rate and stores
     * the log. The key is the main language index followed by mode, so index 2 with mode 1 gives
     * "21". Nothing happens when the log was never loaded or does not list this video.
     */
    private fun saveVideoStudyLog(rate: Int) {
        if (this::videoStudyLogJson.isInitialized) {
            val results = videoStudyLogJson.result
            val data = results.list.firstOrNull { it.videoID == videoID }
            data?.run {
                this.videoInfo.practiceRate = rate
                results.list.remove(this)
                results.list.add(0, this)
                val gson = Gson()
                DataManager.getInstance().setLocalData(VideoStudyLogRes::class.java, gson.toJson(videoStudyLogJson), "${Method.getLanguageIndex(this@YouTubeActivity.mainCaptionLanguage)}${mode}")
            }

        }
    }

    /**
     * List header holding the comment input, send button and time tag. Both constructors inflate
     * the same layout and attach it, so the IDs are then found inside this view.
     */
    private class YouTubeHeader : LinearLayout {

        private lateinit var view: View
        val tv_time_tag: TextView
        val ed_msg: EditText
        val btn_send: TextView

        constructor(context: Context) : super(context) {
            this.view = View.inflate(context, R.layout.header_you_tube, null) as ConstraintLayout
            this.view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            this.addView(view)
            this.tv_time_tag = findViewById(R.id.tv_time_tag)
            this.ed_msg = findViewById(R.id.ed_msg)
            this.btn_send = findViewById(R.id.tv_send)
        }

        constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
            this.view = View.inflate(context, R.layout.header_you_tube, null) as ConstraintLayout
            this.view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            this.addView(view)
            this.tv_time_tag = findViewById(R.id.tv_time_tag)
            this.ed_msg = findViewById(R.id.ed_msg)
            this.btn_send = findViewById(R.id.tv_send)
        }

    }

    /**
     * Reuses the speaker unless a reset is asked for. A speak result of 4 opens the install prompt
     * and rebuilds the speaker with isCheck set, so that rebuild does not prompt a second time.
     * Any other non-zero result rebuilds the speaker. A rebuild releases the old speaker and
     * speaks once the new one reports initSuccess.
     */
    internal fun speakText(language: String, text: String, rate: Float = 0.8F, isReset: Boolean = false, isCheck: Boolean = false) {
        if (this::ttsManager.isInitialized && !isReset) {
            ttsManager.stopSpeaking()
            ttsManager.setSpeechRate(rate)
            ttsManager.setLanguage(language)
            val res = ttsManager.speakText(text)
            if (res == 4) {
                installTtsLanguage(language)
                speakText(language, "", 1.0F, true, true)
            } else if (res != 0) {
                speakText(language, "", 1.0F, true)
            }
        } else {
            if (this::ttsManager.isInitialized) ttsManager.releaseSpeaker()
            ttsManager = TextToSpeechManager(this, object : TextToSpeechManager.SpeakerListener{
                override fun initSuccess() {
                    ttsManager.setSpeechRate(rate)
                    ttsManager.setLanguage(language)
                    if (ttsManager.speakText(text) == 4 && !isCheck) installTtsLanguage(language)
                }
            })
        }
    }

    /**
     * Stores the language so that onActivityResult can rebuild the speaker for it after the
     * install screen returns with code 11. When no activity can handle the install intent, the
     * exception message is shown as a toast.
     */
    fun installTtsLanguage(language: String) {
        DialogManager.getInstance().showMessage(this@YouTubeActivity, getString(R.string.tts_goto_install), true)?.let {
            val tv_ok = it.findViewById<TextView>(R.id.tv_ok)
            val tv_cancel = it.findViewById<TextView>(R.id.tv_cancel)
            tv_ok?.setOnClickListener {
                try {
                    ttsLanguage = language
                    val checkIntent = Intent()
                    checkIntent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                    startActivityForResult(checkIntent, 11)
                    DialogManager.getInstance().dismissAll()
                } catch (e: Exception) {
                    Toast.makeText(this@YouTubeActivity, e.message.toString(), Toast.LENGTH_SHORT).show()
                }
            }
            tv_cancel?.setOnClickListener(CancelDialogListener)
        }

    }


    /**
     * Reports the uploaded recording for the caption at speechPosition when the upload began.
     */
    inner class AudioUploadListener(context: Context) : Uploader.Companion.UploadListener(context, false), TransferListener {
        private val o = mainCaptionList[this@YouTubeActivity.speechPosition]

        /**
         * A completed upload sends a speech record with status 6, rate 0 and the listener's url
         * for the caption captured at construction. A failed upload only shows a toast, and other
         * states are ignored.
         */
        override fun onStateChanged(id: Int, state: TransferState) {
            super.onStateChanged(id, state)
            when (state) {
                TransferState.COMPLETED -> {
                    val req = StudyVocabularySpeechRecordReq("", 6, videoID, o.content, 0, this.url)
                    DataManager.getInstance().doStudyVocabularySpeechRecord(req)
                }
                TransferState.FAILED -> {
                    Toast.makeText(this@YouTubeActivity, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show()
                }
                else -> {
                }
            }
        }
    }

    private fun showSnackBar(msg: String) {
        // Shown for 4000 ms, anchored to the caption list. The default text view gets its padding
        // removed, a smaller size and up to four lines.
        val snackBar = Snackbar.make(findViewById<ListView>(R.id.captionListView), msg, 4000)
        snackBar.view.findViewById<TextView>(R.id.snackbar_text).let {
            it.setPadding(0, 0, 0, 0)
            it.textSize = 13.0f
            it.maxLines = 4
        }
        snackBar.view.alpha = 0.9f
        snackBar.show()
    }

    /**
     * Main and Sub show the icon for their language. The bilingual and Chinese modes each have a
     * fixed icon.
     */
    internal fun setCaptionImage() {
        val img_caption = findViewById<ImageView>(R.id.img_caption)
        img_caption?.let {
            val captionImage = when (captionMode) {
                CaptionMode.Main -> {
                    getCaptionImage(mainCaptionLanguage)
                }
                CaptionMode.Sub -> {
                    getCaptionImage(subCaptionLanguage)
                }
                CaptionMode.Bilingual -> {
                    R.drawable.caption_bilingual
                }
                CaptionMode.Simple -> {
                    R.drawable.caption_zh_simple
                }
                CaptionMode.SimpleBilingual -> {
                    R.drawable.caption_zh_simple_bilingual
                }
                CaptionMode.Tradition -> {
                    R.drawable.caption_zh_trandition
                }
                CaptionMode.TraditionBilingual -> {
                    R.drawable.caption_zh_trandition_bilingual
                }
            }
            img_caption.setImageResource(captionImage)
        }
    }

    /**
     * Substring checks run in order and the first match wins, so "zh-TW" gives the Chinese icon.
     * Unrecognized languages fall back to the English icon.
     */
    private fun getCaptionImage(language: String): Int {
        return when {
            language.contains("en") -> R.drawable.caption_en
            language.contains("zh") -> R.drawable.caption_zh
            language.contains("ja") -> R.drawable.caption_ja
            language.contains("ko") -> R.drawable.caption_ko
            language.contains("vi") -> R.drawable.caption_vi
            language.contains("es") -> R.drawable.caption_es
            language.contains("de") -> R.drawable.caption_de
            language.contains("fr") -> R.drawable.caption_fr
            language.contains("ru") -> R.drawable.caption_ru
            else -> R.drawable.caption_en
        }
    }

    /**
     * setListen persists these by ordinal, so adding or moving a constant changes how stored modes
     * are read.
     */
    enum class CaptionMode {
        Main, Sub, Bilingual, Simple, SimpleBilingual, Tradition, TraditionBilingual
    }

    /**
     * One user translation override, pairing a caption index (postion) with its text. Both fields
     * are mutable so that setUserEdit can update an entry in place.
     */
    class UserEditTranslation(var postion: Int, var caption: String) : java.io.Serializable

    /**
     * Switches to another video without recreating the screen. It cues the new ID on the current
     * player and requests cached and fresh details. The ID check in update then drops any answers
     * still arriving for the old video.
     */
    fun resetVideo(videoID: String, videoUrl: String) {
        this.videoID = videoID
        this.videoUrl = videoUrl
        url = Method.getYouTubeID(this.videoUrl)
        player?.cueVideo(url)
        DataManager.getInstance().getLocalDataByID(VideoDetailRes::class.java, videoID)
        DataManager.getInstance().doVideoDetail(VideoDetailReq(videoID, videoUrl, 1))
    }
}
