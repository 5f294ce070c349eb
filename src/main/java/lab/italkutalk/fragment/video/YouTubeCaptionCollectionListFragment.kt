/*
 * Shows a full-height bottom sheet that lists the collected sentences or words of one video, with
 * translation, row expansion, text-to-speech, speaking practice, editing and a search for related
 * example videos. onCreate reads the arguments into collectionList and asks for the user's
 * vocabulary list. onActivityCreated builds the list, recognizer and listeners, then fills missing
 * translations. Server replies come back through update, which picks a branch by reply type. A
 * related-sentence search runs in two rounds, tracked by isFirstRun, and its results go into
 * serverList then youglishList, which showVideoDialog walks by videoPosition. collectionList,
 * cancelList and vocabularyList are shared by the adapter, the dialogs and the collection methods,
 * and each change to them needs notifyDataSetChanged to show.
 */
package lab.italkutalk.fragment.video

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.google.android.material.bottomsheet.BottomSheetBehavior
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
import lab.italkutalk.adapter.VideoCaptionCollectionListAdapter
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.exception.ExceptionLogRes
import lab.italkutalk.data.study.StudyCollectionCheckRes
import lab.italkutalk.data.study.StudyRelateSentenceReq
import lab.italkutalk.data.study.StudyRelateSentenceRes
import lab.italkutalk.data.study.StudyVocabularyEditReq
import lab.italkutalk.data.study.StudyVocabularyEditRes
import lab.italkutalk.data.study.StudyVocabularyListReq
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.data.study.StudyVocabularySpeechRecordReq
import lab.italkutalk.data.video.Info
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.data.video.VideoCaptionCollectionRes
import lab.italkutalk.data.video.VideoDetailRes
import lab.italkutalk.fragment.other.BottomSheetFragment
import lab.italkutalk.helper.alphaAnimation
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.manager.SpeechRecognizerManager
import lab.italkutalk.manager.StringCompareManager
import lab.italkutalk.manager.TextToSpeechManager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.doRecursionTranslation
import lab.italkutalk.tool.ZhConverterUtil

/**
 * update receives the reply objects for the DataManager requests sent below and dispatches on
 * their type, so each request's result is handled there and not at the call site.
 */
class YouTubeCaptionCollectionListFragment : BottomSheetFragment() {
    /**
     * Built once in initList over cancelList and collectionList, so changes to either list reach
     * the rows only after notifyDataSetChanged.
     */
    internal lateinit var collectionAdapter : VideoCaptionCollectionListAdapter
    /**
     * Replaced in speakText whenever a reset is needed, and released in onDestroy only if it was
     * ever created.
     */
    internal lateinit var ttsManager : TextToSpeechManager
    // Made on the first speech; isInitialized can only be asked here, where the property is declared.
    internal val hasTtsManager get() = ::ttsManager.isInitialized
    /**
     * Comes from the "VideoID" argument, or "" when it is missing. setVocabularyList compares it
     * with relativeVideoID, and practice records send it.
     */
    internal lateinit var videoID : String
    /**
     * Bound to the example-video dialog's view each time showVideoDialog opens that dialog.
     */
    internal lateinit var img_collection : ImageView
    private var tv_rate : TextView? = null
    private var tv_topic : TextView? = null
    private var tv_result : TextView? = null
    /**
     * Null until showRecordDialog binds it, so practice updates made before then skip the count
     * text.
     */
    internal var tv_count : TextView? = null
    private var img_record : ImageView? = null
    private var tv_recording : TextView? = null
    internal lateinit var youtubePlayer : YouTubePlayer
    /**
     * Screen height in pixels, read in onActivityCreated and used by onStart to size the sheet.
     */
    private var vHeight = 0
    /**
     * Server-side language index from the arguments. A value of 0 means no custom translation
     * language was chosen, which makes onActivityCreated fall back to the sub caption or the app
     * language.
     */
    internal var translatedLanguage = 0
    internal var translatedLanguageLocal = 0 // 對應本地
    internal var mainCaptionLanguage = "" // iso-639-1
    private var subCaptionLanguage = "" // iso-639-1
    /**
     * Index into collectionList that both the recognizer's onResults and recordPracticeCount read.
     * It must point at a valid row before a practice result arrives.
     */
    internal var speechPosition = -1
    internal var isChineseSimple = false
    /**
     * Row whose panel is open, or -1 when none is open. Only the item click handler in initList
     * changes it.
     */
    private var expandPosition = -1
    /**
     * Holds the last errorReason the server returned. showVideoDialog does not log an exception
     * whose text equals it.
     */
    internal var errorString = ""
    private var isRecording = false
    internal lateinit var compareManager : StringCompareManager
    /**
     * Indices into collectionList of rows marked as uncollected. The rows stay in the list, so
     * these indices must shift whenever a row is inserted ahead of them.
     */
    internal val cancelList = arrayListOf<Int>()
    internal val collectionList = arrayListOf<VideoDetailRes.CollectionList>()
    /**
     * true while waiting for the first reply of a related-sentence search and false while waiting
     * for the follow-up request sent from that reply.
     */
    private var isFirstRun = true
    /**
     * Set to true once the example-video player reports PLAYING.
     */
    var isRemotePlaying = false
    /**
     * Together with youglishList this forms one sequence of results. Positions below
     * serverList.size read from serverList, and the rest read from youglishList offset by
     * serverList.size.
     */
    internal val serverList = arrayListOf<StudyRelateSentenceRes.ServerList>()
    internal val youglishList = arrayListOf<StudyRelateSentenceRes.YouglishList>()
    /**
     * Video id of the example currently shown, or "" for a youglishList entry. An add request
     * sends it.
     */
    internal lateinit var relativeVideoID : String
    /**
     * Current index into the combined serverList plus youglishList sequence.
     */
    internal var videoPosition = 0
    /**
     * checkVocabulary and vocabularyID hold the latest collection-check reply, and setCollection
     * uses them as its defaults.
     */
    private var checkVocabulary = false
    /**
     * Row index that the first search reply passes back to startToYouTubeActivity for the
     * follow-up request.
     */
    internal var vocabularyListPosition = 0
    private var vocabularyID = ""
    /**
     * Counter view inside the example-video dialog, shown as "current/total". update also
     * refreshes it when more results arrive.
     */
    internal lateinit var tv_position : TextView

    /**
     * Pairs a vocabulary entry with a flag. Removal clears isCollection and keeps the entry, so
     * later lookups by text still find it.
     */
    class vocabulary(
        var list : StudyVocabularyListRes.List,
        var isCollection : Boolean
    )

    /**
     * Created in initRecognizer during onActivityCreated. onDestroy cancels and destroys it
     * without checking, so it relies on that step having run.
     */
    private lateinit var recognizer : SpeechRecognizerManager

    /**
     * Added to the example-video player in onReady, so it follows that player's state.
     */
    internal val tracker = YouTubePlayerTracker()

    /**
     * onStop hands these two values to setCollection, which uses checkVocabulary and vocabularyID
     * as the current state.
     */
    internal var lastSearchDialogSave = ""
    internal var isCaptionCollectionDialogSave = false

    /**
     * Filled by the vocabulary-list reply to the request from onCreate, and later changed by
     * setVocabularyList. Lookups match the exact vocabulary text.
     */
    internal var vocabularyList = arrayListOf<vocabulary>()

    /** ///////////////////////////////////////////////////////////////////////////////////////////////////////////
     * ====================================   生命週期
     */ ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments every field keeps its default. A missing "VideoID" becomes "".
        arguments?.let {
            isChineseSimple = it.getBoolean("IsChineseSimple")
            videoID = it.getString("VideoID") ?: ""
            mainCaptionLanguage = it.getString("MainCaptionLanguage", "")
            subCaptionLanguage = it.getString("SubCaptionLanguage", "")
            translatedLanguage = it.getInt("TranslatedLanguage")
            // getSerializable returns an untyped value. The is-check guards the cast to a list,
            // but the element type is not checked.
            @Suppress("UNCHECKED_CAST") val collectionList = it.getSerializable("CollectionList")
            if (collectionList is java.util.ArrayList<*>) {
                this.collectionList.addAll(collectionList as ArrayList<VideoDetailRes.CollectionList>)
            }
        }
        // Must run after translatedLanguage is read, because it converts that server index into
        // the local index.
        translatedLanguageLocal = Method.reverseServerListToLanguage(translatedLanguage)

        compareManager = StringCompareManager(mainCaptionLanguage)//設置main字幕狀態

        //鎖定直向
        (mActivity as? YouTubeActivity)?.setOrientation(false)

        // Its reply fills vocabularyList in update. That list drives the collected icon in
        // setSample and the lookups in isSampleCollection.
        DataManager.getInstance().doStudyVocabularyList(
            StudyVocabularyListReq(
                vocabularyID = null,
                sort = 0,
                language = Method.getLanguageIndex(mainCaptionLanguage),
                keyword = ""
            )
        )
    }

    override fun onCreateView(
        inflater : LayoutInflater,
        container : ViewGroup?,
        savedInstanceState : Bundle?
    ) : View? =
        inflater.inflate(R.layout.fragment_you_tube_caption_collection_list, container, false)

    /**
     * Runs initList before setListen, because setListen uses collectionAdapter and the translation
     * callback below refreshes it.
     */
    override fun onActivityCreated(savedInstanceState : Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val displayMetrics = DisplayMetrics()
        val windowManager = mActivity.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // 獲取螢幕 高度
        vHeight = displayMetrics.heightPixels

        requireView().findViewById<TextView>(R.id.tv_list_title).text =
            getString(R.string.vocabulary_collection)

        initList()
        initRecognizer()
        setListen()

        // region 主字幕翻譯
        if (collectionList.isNotEmpty()) {
            // For example, with translatedLanguage 0, an empty subCaptionLanguage and a stored
            // language of "zh-cn", the target is "zh-tw". When no preference is stored the target
            // is "en".
            val lang = when {
                // 有選擇自訂翻譯語系
                translatedLanguage != 0 -> Method.getTranslationISO(translatedLanguageLocal)
                // 沒有自訂翻譯語系，且未填寫副標語系，依照使用者主語系
                subCaptionLanguage.isEmpty() -> {
                    val iso = DataManager.getInstance().sp?.language ?: "en"
                    if (iso.contains("zh")) "zh-tw" else iso
                }
                // 有第二字幕切換語系
                else -> subCaptionLanguage
            }
            val googleLabel = Method.getTranslationCode(lang)

            // region 調整string array index
            val oldStringMap = linkedMapOf<Int, String>()
            val newStringMap = linkedMapOf<Int, String>()
            collectionList.forEachIndexed { index, list ->
                if (list.translated.isEmpty()) oldStringMap[index] = list.vocabulary
            }
            if (oldStringMap.isNotEmpty()) {
                DialogManager.getInstance().showLoading(mActivity)
                doRecursionTranslation(
                    oldStringMap,
                    mActivity,
                    googleLabel,
                    newStringMap,
                    50,
                    0
                ) {
                    // The rows are updated inside the callback. Only hiding the loading dialog and
                    // refreshing the adapter are moved onto the UI thread.
                    newStringMap.forEach { (index, translated) ->
                        collectionList[index].translated = translated
                    }
                    mActivity.runOnUiThread {
                        DialogManager.getInstance().cancelLoading()
                        collectionAdapter.notifyDataSetChanged()
                    }
                }
            } else {
                // Every row already has a translation, so no request is made and the list is only
                // redrawn.
                collectionAdapter.notifyDataSetChanged()
            }
            // endregion
        }
        // endregion
    }

    override fun onStart() {
        super.onStart()
        // 強制dialog 展開
        dialog?.let {
            // The sheet fills the screen below the player and the custom action bar. For example,
            // 2000 − 600 − 150 = 1250 px. The activity must host R.id.videoFragment, or the !!
            // throws.
            val dialogHeight = vHeight - (mActivity.supportFragmentManager.findFragmentById(
                R.id.videoFragment
            )!!.view?.height ?: 0) - (mActivity.supportActionBar?.customView?.height ?: 0)

            // The sheet's height and peek height are both set to that height, and it is not
            // hideable. It therefore opens fully expanded and cannot be swiped away.
            val bottomSheet = it.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            BottomSheetBehavior.from(bottomSheet).also { behavior ->
                bottomSheet.layoutParams.height = dialogHeight
                behavior.peekHeight = dialogHeight
                behavior.isHideable = false
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Sends a request only when isCaptionCollectionDialogSave differs from the current
        // checkVocabulary state. Otherwise setCollection does nothing.
        setCollection(lastSearchDialogSave, isCaptionCollectionDialogSave)
    }

    /**
     * ttsManager and youtubePlayer are lateinit and may never have been set, so they are checked
     * first.
     */
    override fun onDestroy() {
        if (::ttsManager.isInitialized) ttsManager.releaseSpeaker()
        if (::youtubePlayer.isInitialized) youtubePlayer.pause()
        recognizer.cancel()
        recognizer.destroy()

        //還原轉向，換回自動橫豎轉換
        (mActivity as? YouTubeActivity)?.setOrientation(true)
        super.onDestroy()
    }
    /** ///////////////////////////////////////////////////////////////////////////////////////////////////////////
     * ====================================   observer  通信
     */ ///////////////////////////////////////////////////////////////////////////////////////////////////////////


    override fun update(
        o : Observable?,
        arg : Any?
    ) {
        // Each branch handles one reply type. UI changes run inside runOnUiThread, which suggests
        // replies may arrive off the main thread.
        when (arg) {
            is VideoCaptionCollectionRes -> {
                // 字幕controller 加/取消收藏
                DialogManager.getInstance().cancelLoading()
            }

            is StudyVocabularyEditRes -> {
                // 單字修改
                DialogManager.getInstance().cancelLoading()
                // Only a status of 0 triggers a redraw. The loading dialog is dismissed in every
                // case.
                if (arg.status == 0) {
                    mActivity.runOnUiThread {
                        collectionAdapter.notifyDataSetChanged()
                    }
                }
            }

            is StudyVocabularyListRes -> {
                // 單字列表
                if (arg.status == 0) {
                    // Appends without removing duplicates, so every list reply adds its entries
                    // again.
                    arg.result?.list?.let {
                        for (i in it.indices) {
                            vocabularyList.add(vocabulary(it[i], true))
                        }
                    }
                }
            }

            is StudyCollectionCheckRes -> {
                // 確認該句單字有無收藏
                if (arg.status == 0) {
                    // Both fields change on the UI thread, where setCollection and onStop read
                    // them.
                    mActivity.runOnUiThread {
                        //收藏確認
                        checkVocabulary = arg.result.isAdded
                        if (checkVocabulary) vocabularyID = arg.result.vocabularyID
                    }
                }
            }

            is StudyRelateSentenceRes -> {
                // 搜尋單字
                if (arg.status == 0) {
                    mActivity.runOnUiThread {
                        // First round: the lists are reset, and the dialog opens only if the
                        // server list has results. A follow-up request with the youglish flag is
                        // then always sent, and that request shows no loading dialog because
                        // isFirstRun is already false.
                        if (isFirstRun) {
                            isFirstRun = false
                            serverList.clear()
                            youglishList.clear()
                            if (arg.result.list.isNotEmpty()) {
                                DialogManager.getInstance().cancelLoading()
                                showVideoDialog(arg.result)
                            }

                            startToYouTubeActivity(vocabularyListPosition, true, arg.result.keyword)
                        } else {
                            // Second round. If the dialog is already open, the extra youglishList
                            // results are appended and the counter grows. For example, with 3
                            // server results and 2 new ones it reads "1/5". If only youglishList
                            // has results, the dialog opens now. If both are empty, a toast is
                            // shown.
                            if (arg.result.list.isNotEmpty() && arg.result.youglishList.isNotEmpty()) {
                                youglishList.addAll(arg.result.youglishList)
                                tv_position.text = "${videoPosition + 1}/${serverList.size + youglishList.size}"
                            } else if (arg.result.list.isEmpty() && arg.result.youglishList.isNotEmpty()) {
                                DialogManager.getInstance().cancelLoading()
                                showVideoDialog(arg.result)
                            } else if (arg.result.list.isEmpty() && arg.result.youglishList.isEmpty()) {
                                DialogManager.getInstance().cancelLoading()
                                Toast.makeText(
                                    mActivity,
                                    getString(R.string.related_sentence_no),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            // Resets the state so the next search starts again at the first round.
                            isFirstRun = true
                        }
                    }
                }
            }

            is ExceptionLogRes -> {
                // exception
                if (arg.status == 0) {
                    // Stores the reason so that showVideoDialog can skip logging the same
                    // exception again.
                    mActivity.runOnUiThread {
                        errorString = arg.result.errorReason
                    }
                }
            }
        }
    }

    /** ///////////////////////////////////////////////////////////////////////////////////////////////////////////
     * ====================================   initial
     */ ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private fun initList() {
        // The adapter is kept across view re-creation, so a new ListView is attached to the same
        // adapter and the same lists.
        if (!::collectionAdapter.isInitialized) {
            collectionAdapter =
                VideoCaptionCollectionListAdapter(
                    cancelList,
                    isChineseSimple,
                    mActivity,
                    collectionList
                )
        }
        requireView().findViewById<ListView>(R.id.bottomListView).adapter = collectionAdapter
        // Example: row 2 is open and row 5 is tapped, so row 2 closes, row 5 opens and
        // expandPosition becomes 5. Tapping row 5 again sets newExpand to false and expandPosition
        // to -1, and row 5 closes.
        requireView().findViewById<ListView>(R.id.bottomListView).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, i, _ ->
                expandPosition.let { expandPosition ->
                    val newExpand = expandPosition != i
                    if (newExpand && expandPosition != -1) {
                        setCaptionPanelView(expandPosition, false)
                    }
                    this@YouTubeCaptionCollectionListFragment.expandPosition =
                        if (!newExpand) -1 else i
                    setCaptionPanelView(i, newExpand)
                }
            }
    }

    private fun setListen() {
        // Rows report their actions through CaptionCollectionListener, which is given this
        // fragment.
        requireView().findViewById<ImageView>(R.id.img_cancel).setOnClickListener { dismiss() }

        collectionAdapter.setCollectionListener(CaptionCollectionListener(this))
    }

    /**
     * An existing manager is reused unless isReset is set. A speak result of 4 calls
     * installTtsLanguage and rebuilds in check mode, 0 ends the call, and any other value rebuilds
     * normally. A rebuild speaks an empty string at rate 1, not the original text.
     */
    fun speakText(language : String, text : String, rate : Float = 0.8f, isReset : Boolean = false, isCheck : Boolean = false) {
        if (::ttsManager.isInitialized && !isReset) {
            //停止語音再使用
            ttsManager.stopSpeaking()
            ttsManager.setSpeechRate(rate)
            ttsManager.setLanguage(language)
            when (ttsManager.speakText(text)) {
                4 -> {
                    (mActivity as? YouTubeActivity)?.installTtsLanguage(language)
                    speakText(language, "", 1f, true, true)
                }

                0 -> {}

                else -> speakText(language, "", 1f, true)
            }
        } else {
            // The old speaker is released before it is replaced. The new one speaks only after
            // initSuccess, so rate, language and text are applied in that callback.
            if (::ttsManager.isInitialized) ttsManager.releaseSpeaker()
            this.ttsManager =
                    TextToSpeechManager(mActivity, object : TextToSpeechManager.SpeakerListener {
                        override fun initSuccess() {
                            ttsManager.setSpeechRate(rate)
                            ttsManager.setLanguage(language)
                            // isCheck stops a second installTtsLanguage call after the reuse
                            // branch has already made one.
                            if (ttsManager.speakText(text) == 4 && !isCheck)
                                (mActivity as? YouTubeActivity)?.installTtsLanguage(language)
                        }
                    })
        }
    }

    /** ///////////////////////////////////////////////////////////////////////////////////////////////////////////
     * ====================================   method
     */ ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private fun setCaptionPanelView(position : Int, isExpand : Boolean) {

        // The adapter keeps the expanded position, so recycled rows draw the panel correctly after
        // scrolling.
        collectionAdapter.setExpandPosition(if (!isExpand) -1 else position)

        // getChildAt counts from the first visible row. For example, position 12 with row 9 first
        // visible gives child 3. A row that is off screen gives null, and then only the adapter
        // state changes.
        val viewPosition = position - requireView().findViewById<ListView>(R.id.bottomListView).firstVisiblePosition
        val view = requireView().findViewById<ListView>(R.id.bottomListView).getChildAt(viewPosition)
        view?.findViewById<Group>(R.id.group_panel)?.visibility = if (isExpand) View.VISIBLE else View.GONE
        //收合後安全高度
        if (isExpand && position == collectionList.size - 1)
            requireView().findViewById<ListView>(R.id.bottomListView).setSelection(position)
    }

    /**
     * @param isYouglish
     * 是否改向Youglish搜尋例句
     * */
    internal fun startToYouTubeActivity(vocabularyPosition : Int, isYouglish : Boolean = false, keyword : String = collectionList[vocabularyPosition].vocabulary) {
        // Only index 1 converts the keyword to Traditional Chinese. The youglish request gets the
        // raw keyword, while the related-sentence request gets the converted one.
        val languageIndex = Method.getLanguageIndex(mainCaptionLanguage)
        val vocabulary =
                if (languageIndex == 1)
                    ZhConverterUtil.toTraditional(keyword)
                else keyword
        val youglishLanguageCode = Method.getYouglishLanguageCode(mainCaptionLanguage)

        // Only the first round of a search shows the loading dialog. The first-round reply in
        // update clears it.
        if (this.isFirstRun) DialogManager.getInstance().showLoading(mActivity)


        if (isYouglish) {
            DataManager.getInstance().doYouglish(keyword, youglishLanguageCode) {
                // The follow-up is sent only if this fragment is still the current one, or if no
                // current fragment is found.
                if ((Method.getCurrentFragment(mActivity) ?: this) == this)
                    DataManager.getInstance().doStudyRelateSentence(
                        StudyRelateSentenceReq(languageIndex, vocabulary, it)
                    )
            }
        } else {
            // Without the youglish flag, the request sends an empty youglish field.
            DataManager.getInstance().doStudyRelateSentence(
                StudyRelateSentenceReq(languageIndex, vocabulary, "")
            )
        }
    }

    private fun showVideoDialog(result : StudyRelateSentenceRes.Result) {
        try {
            // If showCustom returns null, the method returns without changing any state.
            val view = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_voc_player2) ?: return

            var imgFirst : ImageView
            var imgSecond : ImageView
            var imgThird : ImageView
            var img_gotovideo : ImageView
            var imgFourth : ImageView
            var imgFifth : ImageView
            var tv_translation : TextView
            var imgSixth : ImageView
            var imgSeventh : ImageView
            var tvSixth : TextView
            var tv_come_from : TextView
            var tv_more : TextView
            var tvSeventh : TextView
            var tv_goto_video : TextView
            var tvEighth : TextView
            var viewLine : View
            var cl_goto_video : View
            var viewNinth : View
            var viewTenth : View
            var youtubePlayerView : YouTubePlayerView
            var img_search_play : ImageView
            var imgEleventh : ImageView
            var tvEleventh : TextView
            var tv_select : TextView
            var tvTwelfth : TextView
            var tvThirteenth : TextView
            var tvFourteenth : TextView
            var group_result : Group
            var isExpand = false
            view.apply {
                imgFirst = findViewById(R.id.img_first)
                imgSecond = findViewById(R.id.img_second)
                imgThird = findViewById(R.id.img_third)
                img_gotovideo = findViewById(R.id.img_gotovideo)
                imgFourth = findViewById(R.id.img_fourth)
                imgFifth = findViewById(R.id.img_fifth)
                tv_translation = findViewById(R.id.tv_translation)
                imgSixth = findViewById(R.id.img_sixth)
                imgSeventh = findViewById(R.id.img_seventh)
                tvSixth = findViewById(R.id.tv_sixth)
                tv_come_from = findViewById(R.id.tv_come_from)
                tv_more = findViewById(R.id.tv_more)
                tvSeventh = findViewById(R.id.tv_save)
                tv_goto_video = findViewById(R.id.tv_goto_video)
                tvEighth = findViewById(R.id.tv_cancel)
                viewLine = findViewById(R.id.view)
                cl_goto_video = findViewById(R.id.cl_goto_video)
                viewNinth = findViewById(R.id.view_9)
                viewTenth = findViewById(R.id.view_10)
                youtubePlayerView = findViewById(R.id.dialog_voc_player)
                // Stored in a field, unlike the other views, so that code outside this method can
                // reach the dialog's collection icon.
                img_collection = findViewById(R.id.img_collection)
                img_search_play = findViewById(R.id.img_search_play)
                imgEleventh = findViewById(R.id.img_eleventh)
                tvEleventh = findViewById(R.id.tv_eleventh)
                tv_select = findViewById(R.id.tv_select)
                tvTwelfth = findViewById(R.id.tv_result)
                tvThirteenth = findViewById(R.id.tv_thirteenth)
                tvFourteenth = findViewById(R.id.tv_fourteenth)
                group_result = findViewById(R.id.group_result)
                // Stored in a field so the second-round reply in update can refresh the counter of
                // this open dialog.
                tv_position = findViewById(R.id.tv_position)
            }


            val keyword = result.keyword
            // Always starts at the first result. The lists are appended to, and the first-round
            // reply and the search button clear them beforehand.
            videoPosition = 0
            serverList.addAll(result.list)
            youglishList.addAll(result.youglishList)
            relativeVideoID = if (videoPosition < serverList.size) serverList[videoPosition].videoID else ""
            // Example: with 3 server results and 2 youglish results, position 4 reads
            // youglishList[1]. This local variable is captured by the listeners below and
            // reassigned by playSample.
            var videoID =
                if (videoPosition < serverList.size) Method.getYouTubeID(serverList[videoPosition].videoUrl)
                else youglishList[videoPosition - serverList.size].youtubeID

            tv_come_from.text = if (videoPosition < serverList.size) "iTalkuTalk" else "YouTube"

            // 確認前往完整影片
            tvSeventh.setOnClickListener {
                // A new Ref is made on every tap, so VideoGoListener gets the video id showing at
                // that moment.
                VideoGoListener(tvEighth, Ref.ObjectRef<String>().apply { element = videoID }, this@YouTubeCaptionCollectionListFragment, result).onClick(it)
            }
            // 關閉前往影片視窗
            tvEighth.setOnClickListener {
                viewLine.visibility = View.GONE
                cl_goto_video.visibility = View.GONE
            }
            viewLine.setOnClickListener {
                viewLine.visibility = View.GONE
                cl_goto_video.visibility = View.GONE
            }

            // Google翻譯
            imgFourth.setOnClickListener {
                // When the translation is hidden, it is shown and the Google icon is enabled. When
                // it is shown, both revert.
                val googleTranslation = tv_translation.visibility != View.VISIBLE
                imgFourth.setImageDrawable(
                    ContextCompat.getDrawable(
                        mActivity,
                        if (googleTranslation) R.drawable.google_enable else R.drawable.google_disable
                    )
                )
                tv_translation.visibility = if (googleTranslation) View.VISIBLE else View.GONE
            }

            //觀看完整影片
            img_gotovideo.setOnClickListener(GotoVideoTextListener(tv_goto_video, viewLine, cl_goto_video, this@YouTubeCaptionCollectionListFragment, result))

            //顯示搜尋介面
            imgSeventh.setOnClickListener {
                // Each tap toggles the search panel and sets the two inner listeners again.
                // Setting a listener replaces the old one, so they do not stack.
                isExpand = !isExpand
                group_result.visibility = if (isExpand) View.VISIBLE else View.GONE

                imgEleventh.setOnClickListener {
                    // Both indicator views flip on every tap, which switches which of the two
                    // texts the search will use.
                    viewTenth.visibility = if (viewTenth.isVisible) View.INVISIBLE else View.VISIBLE
                    viewNinth.visibility = if (viewNinth.isVisible) View.INVISIBLE else View.VISIBLE

                    tv_select.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        if (viewTenth.isVisible) R.drawable.dialog_arrow_up else R.drawable.dialog_arrow_down,
                        0
                    )
                    tv_select.setTextColor(if (viewTenth.isVisible) ContextCompat.getColor(mActivity, R.color.vocabulary_text) else ContextCompat.getColor(mActivity, R.color.gray_848689))
                    tvFourteenth.setTextColor(if (viewNinth.isVisible) ContextCompat.getColor(mActivity, R.color.vocabulary_text) else ContextCompat.getColor(mActivity, R.color.gray_848689))
                }

                //按下搜尋
                img_search_play.setOnClickListener {
                    // Uses tvTwelfth when viewNinth is visible and tvThirteenth otherwise.
                    val searchText =
                        if (viewNinth.isVisible) tvTwelfth.text.toString() else tvThirteenth.text.toString()

                    if (searchText.isEmpty()) {
                        Toast.makeText(
                            mActivity,
                            getString(R.string.please_click_vocabulary_list_sentence),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Restarts the search from the first result. The reply goes through
                        // update, which may call showVideoDialog again.
                        tvEleventh.text = searchText
                        videoPosition = 0
                        serverList.clear()
                        youglishList.clear()
                        DataManager.getInstance().doStudyRelateSentence(
                            StudyRelateSentenceReq(
                                Method.getLanguageIndex(mainCaptionLanguage),
                                ZhConverterUtil.toTraditional(searchText.lowercase()),
                                ""
                            )
                        )
                    }
                }
            }

            try {
                youtubePlayerView.apply {
                    // lifecycle here resolves to the fragment's lifecycle, so the player view
                    // follows the fragment.
                    lifecycle.addObserver(this)
                    initialize(object : AbstractYouTubePlayerListener() {
                        // 依目前位置載入影片與例句
                        private fun playSample(youTubePlayer : YouTubePlayer) {
                            relativeVideoID = if (videoPosition < serverList.size) serverList[videoPosition].videoID else ""
                            videoID =
                                if (videoPosition < serverList.size) Method.getYouTubeID(serverList[videoPosition].videoUrl)
                                else youglishList[videoPosition - serverList.size].youtubeID
                            tv_come_from.text = if (videoPosition < serverList.size) "iTalkuTalk" else "YouTube"

                            // Both calls start from second 0. setSample and setGoogleTranslation
                            // then refresh the sentence and hide the old translation.
                            youTubePlayer.cueVideo(videoID, 0f)
                            youTubePlayer.loadVideo(videoID, 0f)

                            setSample(serverList, youglishList, keyword, videoPosition, tvSixth, tv_translation, tv_position, imgSixth)
                            setGoogleTranslation(tvSixth, tv_translation, imgFourth)
                        }

                        override fun onReady(youTubePlayer : YouTubePlayer) {
                            // Kept so that onDestroy can pause playback.
                            this@YouTubeCaptionCollectionListFragment.youtubePlayer = youTubePlayer
                            youTubePlayer.addListener(tracker)

                            playSample(youTubePlayer)

                            // 上一句
                            imgFirst.setOnClickListener {
                                if (videoPosition > 0) {
                                    videoPosition--
                                    playSample(youTubePlayer)
                                }
                            }

                            // 重播
                            imgSecond.setOnClickListener {
                                playSample(youTubePlayer)
                            }

                            // 下一句
                            imgThird.setOnClickListener {
                                // Example: with 3 plus 2 results the last index is 4, so next
                                // stops there.
                                if (videoPosition < serverList.size + youglishList.size - 1) {
                                    videoPosition++
                                    playSample(youTubePlayer)
                                }
                            }
                        }

                        override fun onStateChange(youTubePlayer : YouTubePlayer, state : PlayerConstants.PlayerState) {
                            when (state) {
                                PlayerConstants.PlayerState.PLAYING -> {
                                    isRemotePlaying = true
                                }

                                else -> {}
                            }
                        }
                    }, true)
                }
            } catch (e : InflateException) {
                // A failure while setting up the player leaves the rest of the dialog usable and
                // shows a retry message.
                Toast.makeText(
                    mActivity,
                    getString(R.string.player_problem_try_again),
                    Toast.LENGTH_SHORT
                ).show()
                Method.logE("youtubePlayer", "error: ${e.message}")
            }

        } catch (e : InflateException) {
            // The exception is logged only when its text differs from the last reason the server
            // returned.
            if (errorString != e.toString()) {
                DataManager.getInstance().doExceptionLog(
                    ExceptionLogReq(
                        "VocabularyListFragment_showVideoDialog",
                        e.toString()
                    )
                )
            }
        }
    }

    /**
     * 最上方
     * 調整精華搜尋句子樣式
     *  */
    internal fun setSample(
        serverList : ArrayList<StudyRelateSentenceRes.ServerList>,
        youglishList : ArrayList<StudyRelateSentenceRes.YouglishList>,
        collectedWord : String,
        videoPosition : Int,
        tv_sample : TextView,
        tv_translation : TextView,
        tv_position : TextView,
        img_collection_sample : ImageView
    ) {
        // Stays "" for youglishList entries, so collecting one of them sends an empty
        // relativeVideoID.
        val videoID : String
        val captions = if (serverList.size > videoPosition) {
            val list = serverList[videoPosition]
            videoID = list.videoID
            Triple(Method.getYouTubeID(list.videoUrl), list.time, list.sentence)
        } else {
            val list = youglishList[videoPosition - serverList.size]
            videoID = ""
            Triple(list.youtubeID, list.time, list.sentence)
        }

        // Highlights each occurrence of the collected word in the example sentence.
        tv_sample.text = colorKeyword(captions.third, collectedWord)
        tv_position.text = "${videoPosition + 1}/${serverList.size + youglishList.size}"

        // The icon checks the raw sentence, brackets included, against collected entries in
        // vocabularyList.
        val isCollection = vocabularyList.any { it.list.vocabulary == captions.third && it.isCollection }
        img_collection_sample.setImageResource(
            if (isCollection) R.drawable.voc_collection else R.drawable.voc_collection_before
        )

        // A sentence wrapped in 「 」 is stripped. For example, "「hello」" becomes "hello", because
        // substringAfter removes the opening mark and dropLast(1) removes the last character.
        img_collection_sample.setOnClickListener {
            val text = captions.third
            val caption = if (text.startsWith("「"))
                text.substringAfter("「").dropLast(1)
            else text
            // Set before setCollection, because an add request sends relativeVideoID.
            relativeVideoID = videoID
            // The state comes from vocabularyList, not from checkVocabulary. A sentence that is
            // not found counts as not collected, with an empty id.
            val (isCollected, collectedID) = isSampleCollection(caption)
            if (!isCollected) {
                setCollection(caption, true, isCollected, collectedID)
                // The translation is whatever tv_translation shows at the moment of the tap.
                setVocabularyList(caption, tv_translation.text.toString(), 1)
                img_collection_sample.setImageResource(R.drawable.voc_collection)
            } else {
                setCollection(caption, false, isCollected, collectedID)
                setVocabularyList(caption, tv_translation.text.toString(), 0)
                img_collection_sample.setImageResource(R.drawable.voc_collection_before)
            }
        }
    }

    /** 關鍵字 **反白** 處理 */
    private fun colorKeyword(
        sentence : String,
        colorText : String
    ) : SpannableStringBuilder {
        // Conversion to Simplified Chinese happens only when the main language index is 1 and the
        // stored caption mode is Simple or SimpleBilingual. When sp is null, mode is null and no
        // conversion is done.
        val isTraditional = Method.getLanguageIndex(mainCaptionLanguage) == 1
        val mode = DataManager.getInstance().sp?.getVideoCaptionMode("zh-tw", 3)
        val getSimpleMode = mode == YouTubeActivity.CaptionMode.Simple.ordinal || mode == YouTubeActivity.CaptionMode.SimpleBilingual.ordinal
        // The sentence and the keyword are converted together, so both are in the same script when
        // they are matched.
        val replaceTraditionalText = if (isTraditional && getSimpleMode) ZhConverterUtil.toSimple(sentence) else sentence
        val changeColorText = if (isTraditional && getSimpleMode) ZhConverterUtil.toSimple(colorText) else colorText
        val spannable = SpannableString(replaceTraditionalText)
        // 關鍵字以字面比對，不當作正規表示式
        val regex = Regex.escape(changeColorText.lowercase()).toRegex()
        regex.findAll(replaceTraditionalText.lowercase()).forEach { foundMatch ->
            spannable.setSpan(ForegroundColorSpan(Color.parseColor("#EA0000")), foundMatch.range.first, foundMatch.range.last + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return SpannableStringBuilder(spannable)
    }

    /**
     * The translation is requested in the background and filled in when it arrives. The view is
     * hidden at once, so a new sample always starts with its translation hidden.
     */
    internal fun setGoogleTranslation(
        tv_sample : TextView,
        tv_translation : TextView,
        img_translate : ImageView
    ) {
        //同語系不能做翻譯
        if (Method.getTranslationISO(translatedLanguageLocal) == mainCaptionLanguage) {
            tv_translation.text = getString(R.string.can_not_translate_the_same_language)
        } else {
            Thread {
                // The single sample is sent under key 0, and key 0 is read back. A missing result
                // shows "".
                val sampleMap = linkedMapOf(0 to tv_sample.text.toString())
                val translatedMap = linkedMapOf<Int, String>()
                doRecursionTranslation(
                    sampleMap,
                    mActivity,
                    Method.getTranslationCode(Method.getTranslationISO(translatedLanguageLocal)),
                    translatedMap,
                    50,
                    0
                ) {
                    mActivity.runOnUiThread {
                        tv_translation.text = translatedMap[0] ?: ""
                    }
                }
            }.start()
        }
        img_translate.setImageDrawable(mActivity.getDrawable(R.drawable.google_enable))
        tv_translation.visibility = View.GONE
    }

    /**
     * @param isCaptionCollection
     * 是否為加入收藏
     * */
    internal fun setCollection(caption : String, isCaptionCollection : Boolean, isCollected : Boolean = checkVocabulary, collectedID : String = vocabularyID) {
        // A removal request (type 2, by vocabularyID) is sent only when the sentence is currently
        // collected (by default as the last collection check found the searched word). An add
        // request (type 1, with relativeVideoID) is sent only when it is not. Matching states
        // send nothing.
        val languageIndex = Method.getLanguageIndex(mainCaptionLanguage)
        // 加入收藏狀態 有反向取消
        if (isCollected && !isCaptionCollection) {
            // Language index 1 converts the caption to Traditional Chinese, the same way search
            // keywords are converted.
            val vocabulary = if (languageIndex == 1) ZhConverterUtil.toTraditional(caption) else caption
            val data = VideoCaptionCollectionReq(
                arrayOf(Info(collectedID, "", vocabulary, languageIndex)),
                2
            )
            DataManager.getInstance().doVideoCaptionCollection(data)
        }
        // 取消收藏狀態 有反向加入
        else if (!isCollected && isCaptionCollection) {
            val vocabulary = if (languageIndex == 1) ZhConverterUtil.toTraditional(caption) else caption
            val data = VideoCaptionCollectionReq(
                arrayOf(Info("", relativeVideoID, vocabulary, languageIndex)),
                1
            )
            DataManager.getInstance().doVideoCaptionCollection(data)
        }
    }

    /** 搜尋資料主要控制 vocabularyList */
    internal fun isSampleCollection(text : String) : Pair<Boolean, String> {
        // Returns the first exact text match. A missing entry gives (false, ""), which makes the
        // caller send an add request.
        val list = vocabularyList.firstOrNull { it.list.vocabulary == text }
        return if (list == null) Pair(false, "") else Pair(list.isCollection, list.list.vocabularyID)
    }

    /**
     * @param
     * mode 0 移除收藏 1 新增收藏
     * */
    internal fun setVocabularyList(text : String, translation : String, mode : Int) {
        //是否為目前播放的影片
        val isSameVideo = videoID == relativeVideoID
        if (mode == 1) {
            // An existing entry just has its flag turned back on. A new entry is built with an
            // empty vocabularyID and zeroed counts.
            if (vocabularyList.any { it.list.vocabulary == text }) {
                vocabularyList.firstOrNull { it.list.vocabulary == text }?.isCollection = true
            } else {
                vocabularyList.add(
                    vocabulary(
                        StudyVocabularyListRes.List(
                            "",
                            relativeVideoID,
                            "",
                            "",
                            "",
                            translatedLanguage,
                            text,
                            0,
                            0,
                            0,
                            translation,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            true
                        ), true
                    )
                )
            }

            if (isSameVideo) {
                // For an entry built just above, this id is "".
                val vocabularyID = vocabularyList.firstOrNull { it.list.vocabulary == text }?.list?.vocabularyID ?: ""
                val newCollection = VideoDetailRes.CollectionList(
                    vocabularyID,
                    text,
                    translation,
                    0,
                    0,
                    0
                )
                // A new row goes in at index 0, so every cancelled index moves down by one. For
                // example, cancelList [0, 3] becomes [1, 4].
                if (!collectionList.any { it.vocabulary == text }) {
                    collectionList.add(0, newCollection)
                    // 視覺數量須彼此對應
                    for (i in cancelList.indices) {
                        cancelList[i] = cancelList[i] + 1
                    }
                } else {
                    // The row already exists, so collecting it again removes its index from
                    // cancelList and it shows as collected.
                    val collection = collectionList.indexOfLast { it.vocabulary == text }
                    if (collection != -1 && cancelList.contains(collection)) {
                        cancelList.removeAt(cancelList.indexOf(collection))
                    }
                }
            }
        } else {
            // The entry stays in vocabularyList with its flag cleared, so a later add finds it
            // again.
            vocabularyList.firstOrNull { it.list.vocabulary == text }?.let {
                it.isCollection = false
            }

            if (isSameVideo) {
                // Finds the last row with this text. That row is marked in cancelList once, and
                // the row itself remains in the list.
                var collection = -1
                collectionList.forEachIndexed { i, item ->
                    if (item.vocabulary == text) {
                        collection = i
                    }
                }
                if (!cancelList.any { it == collection } && collection != -1) {
                    cancelList.add(collection)
                }
            }
        }
        // Runs after every change so the rows match cancelList and collectionList.
        collectionAdapter.notifyDataSetChanged()
    }

    internal fun doActionViewIntent(url : String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // If no installed app can open the URL, a toast is shown instead of starting the intent.
        if (intent.resolveActivity(mActivity.packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(mActivity, "No application can open it", Toast.LENGTH_SHORT).show()
        }
    }

    internal fun showEditDialog(position : Int) {
        val view = DialogManager.getInstance()
            .showCustom(mActivity, R.layout.dialog_voc_edit, true)
        if (view != null) {
            val ed_voc = view.findViewById<EditText>(R.id.ed_voc)
            val ed_translated = view.findViewById<EditText>(R.id.ed_translated)
            val img_voc_delete = view.findViewById<ImageView>(R.id.img_voc_delete)
            val img_translated_delete = view.findViewById<ImageView>(R.id.img_translated_delete)
            val tv_save = view.findViewById<TextView>(R.id.tv_save)
            val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)

            // position must be a valid index into collectionList. The vocabulary is shown in
            // Simplified form when isChineseSimple is set.
            collectionList[position].let { list ->
                val vocabulary =
                    if (isChineseSimple) ZhConverterUtil.toSimple(list.vocabulary) else list.vocabulary
                ed_voc.setText(vocabulary)
                ed_translated.setText(list.translated)

                img_voc_delete.setOnClickListener {
                    ed_voc.text.clear()
                }
                img_translated_delete.setOnClickListener {
                    ed_translated.text.clear()
                }
                // Saving is handled by EditDialogSaveListener. An edit reply with status 0
                // refreshes the list in update.
                tv_save.setOnClickListener(EditDialogSaveListener(ed_voc, ed_translated, list, this@YouTubeCaptionCollectionListFragment, position))
                tv_cancel.setOnClickListener {
                    DialogManager.getInstance().dialog?.cancel()
                }
            }
        }
    }


    // 單字大考 --------------------------------------------------------------------
    private fun initRecognizer() {
        recognizer =
            SpeechRecognizerManager(mActivity, object : SpeechRecognizerManager.SpeechRecognizerListener {
                // The comparer's correct-index list is cleared before each attempt, so the marks
                // from the previous try are not carried over.
                override fun onReadyForSpeech() {
                    img_record?.alphaAnimation(true)
                    compareManager.resetCorrectIndexList()
                }

                override fun onEndOfSpeech() {
                    img_record?.setImageResource(R.drawable.record2)
                    img_record?.alphaAnimation(false)
                    isRecording = false
                }

                // An error leaves the "try again" text in place, because setRecordView is not
                // called here.
                override fun onError() {
                    img_record?.setImageResource(R.drawable.record2)
                    tv_recording?.text = getString(R.string.try_again)
                    img_record?.alphaAnimation(false)
                    isRecording = false
                }

                // The heard answer is compared with both the original and the Simplified form of
                // the row's text. The second part of the result is shown as a percentage and is
                // passed on to recordPracticeCount.
                override fun onResults(answer : String) {
                    // textGoogle
                    tv_result?.text = if (isChineseSimple) ZhConverterUtil.toSimple(answer) else answer

                    // textAI
                    val text = collectionList[speechPosition].vocabulary

                    val text1 = ZhConverterUtil.toSimple(text)

                    val result = compareManager.getWordResult(mActivity, isChineseSimple, answer, text, text1)
                    tv_topic?.text = result.first
                    tv_rate?.text = "${result.second} %"

                    //UI更新
                    setRecordView(false)

                    img_record?.alphaAnimation(false)

                    // 單字練習
                    recordPracticeCount(false, result.second, text)

                }
            })
    }

    /**
     * Results are scored against collectionList[speechPosition], so that field must point at the
     * same row as position.
     */
    internal fun showRecordDialog(position : Int) {
        val view = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_record)
        if (view != null) {
            // These fields keep pointing at this dialog's views until the next showRecordDialog
            // rebinds them.
            tv_topic = view.findViewById(R.id.tv_topic)
            tv_result = view.findViewById(R.id.tv_result)
            tv_rate = view.findViewById(R.id.tv_rate)
            tv_count = view.findViewById(R.id.tv_count)
            tv_recording = view.findViewById(R.id.tv_recording)
            img_record = view.findViewById(R.id.img_record)

            //顯示題目跟次數
            tv_topic?.text = if (isChineseSimple) ZhConverterUtil.toSimple(collectionList[position].vocabulary) else
                collectionList[position].vocabulary

            tv_count?.let {
                tv_count!!.text = String.format(
                    getString(
                        R.string.count_correct_and_practice,
                        collectionList[position].correctCount,
                        collectionList[position].practiceCount
                    )
                )
            }
            // Listening starts as soon as the dialog opens. The button then toggles between
            // stopping and starting again.
            recognizer.start(mainCaptionLanguage)

            isRecording = true
            setRecordView(true)

            img_record?.setOnClickListener {
                if (!isRecording) {
                    setRecordView(true)
                    recognizer.start(mainCaptionLanguage)
                    isRecording = true
                } else {
                    recognizer.stop()

                    isRecording = false
                }
            }
            // Closing the dialog while recording stops the recognizer, so no result arrives for a
            // dialog that is gone.
            DialogManager.getInstance().dialog?.setOnDismissListener {
                if (isRecording) {
                    recognizer.stop()
                    isRecording = false
                }
            }
        }
    }

    /**
     * INVISIBLE keeps the result and rate in the layout while recording, and the recording label
     * is removed with GONE when idle. Every call also resets the label text.
     */
    private fun setRecordView(isRecording : Boolean) {
        tv_result?.visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
        tv_rate?.visibility = if (!isRecording) View.VISIBLE else View.INVISIBLE
        tv_recording?.visibility = if (!isRecording) View.GONE else View.VISIBLE
        tv_recording?.text = getString(R.string.recording_ai)
        img_record?.setImageResource(
            if (isRecording) R.drawable.record_stop2 else R.drawable.record2
        )
    }


    /**
     * @param isSpell
     * 是否為拼字練習
     *
     * */
    internal fun recordPracticeCount(isSpell : Boolean, result : Int, text : String) {
        // Only a score of exactly 100 counts as correct.
        val color = result == 100
        // Spelling sends type 4 for a correct answer and 5 otherwise, and only a correct answer
        // raises spellCorrectCount.
        if (isSpell) {
            val type = if (color) 4 else 5
            val data = StudyVocabularySpeechRecordReq(collectionList[speechPosition].vocabularyID, type, videoID, text, result)
            DataManager.getInstance().doStudyVocabularySpeechRecord(data)

            if (color) {
                collectionList[speechPosition].spellCorrectCount += 1
            } else {
                val spellCorrectCount = collectionList[speechPosition].spellCorrectCount
            }
            tv_count?.let {
                tv_count?.text = String.format(getString(R.string.count_correct), collectionList[speechPosition].spellCorrectCount)
            }
        } else {
            // Speaking sends type 1 or 2 and always raises practiceCount. For example, a score of
            // 85 sends type 2, raises practiceCount from 3 to 4 and leaves correctCount unchanged.
            val type = if (color) 1 else 2
            val data = StudyVocabularySpeechRecordReq(collectionList[speechPosition].vocabularyID, type, videoID, text, result)
            DataManager.getInstance().doStudyVocabularySpeechRecord(data)

            collectionList[speechPosition].practiceCount += 1
            if (color) {
                collectionList[speechPosition].correctCount += 1
            } else {
                val correctCount = collectionList[speechPosition].correctCount
            }

            tv_count?.let {
                tv_count?.text =
                    String.format(
                        getString(
                            R.string.count_correct_and_practice,
                            collectionList[speechPosition].correctCount,
                            collectionList[speechPosition].practiceCount
                        )
                    )
            }
        }
        collectionAdapter.notifyDataSetChanged()
    }

    internal fun getNextFocusEditTextID(
        i : Int,
        symbolIndexMap : SortedMap<Int, String>,
        pureText : String,
        completion : (Int) -> Unit
    ) {
        // Moves forward past indices that are keys in symbolIndexMap or blank characters in
        // pureText. For example, with "a b", no symbols and i = 1, the space is skipped and
        // completion gets 2. An index at or past the end that is not a key is returned as it is.
        val nextIsSymbol : Boolean =
            if (symbolIndexMap.containsKey(i)) true
            //判斷有空格的情況，符號
            else if (i < pureText.length && pureText[i]
                .toString()
                .isBlank()
            ) true
            else false

        if (nextIsSymbol) {
            // Each skipped index adds one recursive call, so the call depth equals the length of
            // the skipped run.
            getNextFocusEditTextID(
                i + 1,
                symbolIndexMap,
                pureText
            ) { completion(it) }
        } else {
            completion(i)
        }
    }

    internal fun getLastFocusEditTextID(
        i : Int,
        symbolIndexMap : SortedMap<Int, String>,
        pureText : String,
        completion : (Int) -> Unit
    ) {
        // Moves backward past symbol keys and blanks. For example, with "a b" and i = 1,
        // completion gets 0. Index 0 is never skipped as blank, and i must be inside pureText
        // unless it is a key in symbolIndexMap.
        val nextIsSymbol = //判斷有空格的情況，符號
            if (symbolIndexMap.containsKey(i)) true
            else if (i > 0 && pureText[i].toString().isBlank()) true
            else false

        if (nextIsSymbol) {
            getLastFocusEditTextID(
                i - 1,
                symbolIndexMap,
                pureText,
                completion
            )
        } else {
            completion(i)
        }
    }
}
