/*
 * Shows the user's saved vocabulary and lets them sort, search, edit, pronounce, record and look
 * up example sentences for each entry. Every server or cache reply arrives in update(), which
 * moves UI work onto the main thread and changes the shared lists. Two lists are kept: allList
 * holds the full loaded set and list holds the rows shown in their current order. Row positions in
 * expandPosition, speechPosition and keywordIndexList all index into list, so anything that
 * reorders list has to collapse panels or reset the search. Related sentences are fetched in two
 * rounds controlled by isFirstRun, and the video dialog then pages through serverList followed by
 * youglishList.
 */
package lab.italkutalk.fragment.video.study

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment

import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment

import java.util.Observable
import java.util.SortedMap

import kotlin.jvm.internal.Ref
import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.adapter.VocabularyListAdapter
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.exception.ExceptionLogRes
import lab.italkutalk.data.study.StudyRelateSentenceReq
import lab.italkutalk.data.study.StudyRelateSentenceRes
import lab.italkutalk.data.study.StudyVocabularyEditReq
import lab.italkutalk.data.study.StudyVocabularyEditRes
import lab.italkutalk.data.study.StudyVocabularyLanguageRes
import lab.italkutalk.data.study.StudyVocabularyListReq
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.data.study.StudyVocabularySpeechRecordReq
import lab.italkutalk.data.study.StudyVocabularySpeechRecordRes
import lab.italkutalk.data.video.Info
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.data.video.VideoCaptionCollectionRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.helper.alphaAnimation
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.manager.SpeechRecognizerManager
import lab.italkutalk.manager.StringCompareManager
import lab.italkutalk.manager.TextToSpeechManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.GoogleAPI
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.ZhConverterUtil

class VocabularyListFragment : ObserverFragment() {
    /**
     * Rows backing the adapter, in display order. Sorting, moving a collected entry to the top and
     * reloading all change this list in place, so every stored row position refers to the order at
     * the time it was taken.
     */
    internal val list = arrayListOf<StudyVocabularyListRes.List>()
    /**
     * Full snapshot from the latest load in the original order. showSort always sorts from here,
     * and newly collected words are added at the front of both lists so a later sort still
     * includes them.
     */
    internal val allList = arrayListOf<StudyVocabularyListRes.List>()
    /**
     * Built only once in initList and reused when the view is recreated. It receives list and
     * deleteList themselves, so changing those lists and then calling notifyDataSetChanged is how
     * rows are refreshed.
     */
    internal lateinit var adapter: VocabularyListAdapter
    /**
     * Index of the chosen entry in voc_sort_list, where 0 is the load order. A server reload sets
     * it back to 0.
     */
    internal var sort = 0
    /**
     * Learning language in server-list numbering, taken from preferences with 2 as the default.
     * Value 1 is the one colorKeyword treats as Chinese, and it is the value that gets
     * ZhConverterUtil conversions elsewhere in this class.
     */
    internal var language = 2
    internal var languageCode = "en"
    /**
     * Kept in the reversed (translation list) numbering, not the server numbering. That is why it
     * can serve directly as the spinner index over languages and as the target for
     * GoogleAPI.translate. setGoogleTranslation converts it back with changeLanguageToServerList
     * before comparing it with language.
     */
    internal var translatedLanguage = 0
    internal var keyword = ""
    /**
     * Row in list that the current edit or recording belongs to, or -1 before one is chosen.
     * showRecordDialog, onResults and recordPracticeCount index list with it, so it must point at
     * a valid row before any of them runs.
     */
    internal var speechPosition = -1
    /**
     * Row whose caption panel is open, or -1 when none is. Only one panel is open at a time.
     */
    internal var expandPosition = -1
    /**
     * Views of the record dialog. showRecordDialog replaces them each time it runs. They are
     * nullable so recognizer callbacks can run safely before any dialog has existed.
     */
    internal var tv_count: TextView? = null
    private var tv_result: TextView? = null
    private var tv_rate: TextView? = null
    private var tv_topic: TextView? = null
    private var img_record: ImageView? = null
    private var tv_recording: TextView? = null
    /**
     * True while the recognizer is listening. The record button and the dialog's dismiss handler
     * check it to decide whether to start or stop.
     */
    private var isRecording = false
    internal lateinit var cbMgr: ClipboardManager
    internal lateinit var ttsManager: TextToSpeechManager
    /**
     * Gives callers access to the speaker without touching an uninitialized lateinit, which would
     * throw. It returns null until speakText has created one.
     */
    internal fun ttsManagerOrNull() = if (::ttsManager.isInitialized) ttsManager else null
    private lateinit var recognizer: SpeechRecognizerManager
    /**
     * Read in onReadyForSpeech and onResults, so it must be assigned before a recording starts.
     */
    internal lateinit var compareManager: StringCompareManager
    /**
     * Fragment that was on top when a request began. Asynchronous callbacks compare it with the
     * current fragment to drop results after the user has navigated away.
     */
    internal lateinit var fragmentNow: Fragment
    /**
     * Row whose related sentences are being looked up. The second round of the lookup reuses it
     * when calling startToYouTubeActivity(captionPosition, true).
     */
    internal var captionPosition = 0
    /**
     * Index into the combined sequence of serverList followed by youglishList. With 3 server items
     * and 2 others, position 3 refers to youglishList[0].
     */
    internal var videoPosition = 0
    /**
     * When inDialog is set, onStop replays setCollection with lastSearchDialogSave,
     * isCaptionCollectionDialogSave and translationDialogSave, so a pending collect or uncollect
     * is still sent.
     */
    internal var inDialog = false
    internal var isCaptionCollectionDialogSave = false
    /**
     * Whether Chinese rows are shown in simplified form. It is recomputed from the caption mode
     * preference on each cached load and passed to the adapter.
     */
    internal var isChineseSimple = false
    /**
     * Set by setCollection just before it sends a collection request. The next
     * VideoCaptionCollectionRes then only copies the server vocabularyID into the matching row and
     * leaves deleteList alone.
     */
    private var isDialogSearch = false
    /**
     * When true, the video counter's denominator counts only serverList.
     */
    internal var moreVideo = false
    /**
     * Assigned each time showVideoDialog runs. The second round of the related-sentence lookup
     * writes the updated count into it.
     */
    internal lateinit var tv_position: TextView
    internal var translatedEndIndex = -1
    /**
     * Latest errorReason returned by the exception log call. A new exception is logged only when
     * its text differs from this value, so the same failure is not sent twice in a row.
     */
    internal var errorString = ""
    /**
     * Phase flag for the related-sentence lookup. It is true before the first reply, false while
     * the second reply is awaited, and is set back to true when that reply arrives.
     */
    private var isFirstRun = true
    /**
     * Accumulated results of the two lookup rounds. The first round clears both lists and
     * showVideoDialog appends to them.
     */
    internal val serverList = arrayListOf<StudyRelateSentenceRes.ServerList>()
    internal val youglishList = arrayListOf<StudyRelateSentenceRes.YouglishList>()
    /**
     * Positions in list whose vocabulary or translation contains the keyword, in ascending order.
     * keywordCurrentIndex selects one of them and is -1 when no search is active.
     */
    private val keywordIndexList = arrayListOf<Int>()
    private var keywordCurrentIndex = -1
    internal val resultList = arrayListOf<String>()
    /**
     * Entries the user uncollected in this session. Their rows stay in list, but setSample and
     * isSampleCollection treat any caption found here as not collected.
     */
    internal val deleteList = arrayListOf<Info>()
    internal val resultMap = mutableMapOf<Int, String>()
    internal var lastSearchDialogSave = ""
    internal var translationDialogSave = ""
    /**
     * Display names from translation_list, indexed by translatedLanguage.
     */
    private val languages = arrayListOf<String>()

    val hasDeleteList get() = deleteList.size > 0

    // Row and allList position of the video last opened from this list, and that video's ID
    internal var listPosition = 0
    /**
     * listPosition and allPosition index list and allList respectively, so after a sort the two
     * values can differ for the same word.
     */
    internal var allPosition = 0
    internal var playVideoID = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The resource array is read once, because the settings spinner is filled from this list
        // every time it opens.
        languages.addAll(resources.getStringArray(R.array.translation_list))
        cbMgr = mActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_vocabulary_list, container, false)

    /**
     * Setup order matters: the language fields must be set before any request is made, and
     * initList must create the adapter before update() can deliver rows to it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        language = DataManager.instance.sp?.learningLanguage ?: 2
        // Converts the server-list code to the translation index and then to an ISO code.
        // startToYouTubeActivity later derives the request language index and the YouGlish
        // language code from languageCode.
        languageCode = Method.getTranslationISO(Method.reverseServerListToLanguage(language))
        // Falls back to this fragment when no current fragment can be found. That keeps later
        // comparisons against fragmentNow from involving null.
        fragmentNow = Method.getCurrentFragment(mActivity as AppCompatActivity) ?: this
        translatedLanguage = Method.reverseServerListToLanguage(DataManager.instance.sp?.translatedLanguage ?: 2)
        setActionBar()
        initList()
        initRecognizer()
        setListen()
        // list can already hold rows when the view is recreated, because the fragment keeps it. So
        // the empty-state label is decided here as well as after each load.
        requireView().findViewById<TextView>(R.id.tv_notrecord)?.visibility = if (list.size > 0) View.GONE else View.VISIBLE
    }

    override fun onStart() {
        super.onStart()
        // The cached list is requested first so rows appear quickly. The server request follows
        // and replaces them; both replies arrive through the LocalData and StudyVocabularyListRes
        // branches of update().
        doStudyVocabularyList(true)
        doStudyVocabularyList(false)
    }

    override fun onStop() {
        super.onStop()
        // A collection change the user made inside a dialog is sent through setCollection when the
        // fragment stops.
        if (inDialog) setCollection(lastSearchDialogSave, isCaptionCollectionDialogSave, translationDialogSave)
    }

    override fun onDestroy() {
        // The speaker exists only after speakText has run at least once, so the initialization is
        // checked before releasing it.
        if (::ttsManager.isInitialized) {
            ttsManager.releaseSpeaker()
        }
        // The recognizer is created in onActivityCreated and is cancelled before it is destroyed.
        recognizer.cancel()
        recognizer.destroy()
        super.onDestroy()
    }

    /**
     * DataManager notifies observers with its response objects, and the runtime type of the object
     * selects the branch. Any branch that touches views posts its work with runOnUiThread.
     */
    override fun update(theObservable: Observable?, data: Any?) {
        when (data) {
            is StudyVocabularyListRes -> {
                // The full-list reply is handled by VocabularyListUpdateRunnable, which receives
                // this fragment and the response.
                mActivity.runOnUiThread(VocabularyListUpdateRunnable(this, data))
            }
            is VideoCaptionCollectionRes -> {
                DialogManager.instance.cancelLoading()
                if (data.status == 0) {
                    mActivity.runOnUiThread {
                        if (isDialogSearch) {
                            // The reply came from setCollection. The row whose vocabulary equals
                            // the returned caption gets the server's vocabularyID, which matters
                            // for rows that were added locally with an empty ID.
                            list.firstOrNull { it.vocabulary == data.result.info[0].caption }?.vocabularyID = data.result.info[0].vocabularyID
                            isDialogSearch = false
                        } else {
                            // setCollection sends mode 2 to uncollect and mode 1 to collect. Any
                            // reply other than 2 removes the first deleteList entry matching
                            // caption, language and videoID. The break stops iteration right after
                            // removeAt.
                            if (data.result.mode != 2) {
                                for ((index, info) in deleteList.withIndex()) {
                                    if (isValueEqual(info, data.result.info[0])) {
                                        deleteList.removeAt(index)
                                        break
                                    }
                                }
                            } else {
                                // An uncollect reply adds the returned info, so the adapter and
                                // the collection checks see the word as removed.
                                deleteList.add(data.result.info[0])
                            }
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
            is StudyVocabularySpeechRecordRes -> {
                if (data.status == 0) {
                    mActivity.runOnUiThread {
                        adapter.notifyDataSetChanged()
                    }
                }
            }
            is StudyVocabularyEditRes -> {
                DialogManager.instance.cancelLoading()
                if (data.status == 0) {
                    mActivity.runOnUiThread {
                        // After a successful edit the dialog closes and the list is reloaded from
                        // the server. The reload also sets sort and keyword back to their
                        // defaults.
                        DialogManager.instance.cancelDialog()
                        doStudyVocabularyList(false)
                    }
                }
            }
            is StudyVocabularyLanguageRes -> {
                DialogManager.instance.cancelLoading()
                if (data.status == 0) {
                    // The returned code is stored in preferences in server numbering and kept in
                    // memory in translation numbering. The list is then reloaded so translations
                    // match the new language.
                    DataManager.instance.sp?.translatedLanguage = data.result.language
                    translatedLanguage = Method.reverseServerListToLanguage(data.result.language)
                    mActivity.runOnUiThread {
                        doStudyVocabularyList(isLocal = false)
                    }
                }
            }
            is StudyRelateSentenceRes -> {
                if (data.status == 0) {
                    mActivity.runOnUiThread {
                        // First round: the reply held only server sentences. The dialog opens at
                        // once if there are any, and the second round always starts; it adds
                        // YouGlish HTML for the same row.
                        if (isFirstRun) {
                            isFirstRun = false
                            serverList.clear()
                            youglishList.clear()
                            if (data.result.list.isNotEmpty()) {
                                DialogManager.instance.cancelLoading()
                                showVideoDialog(data.result)
                            }
                            // The loading dialog stays up when the first round found nothing, and
                            // the second reply cancels it.
                            startToYouTubeActivity(captionPosition, true)
                        } else {
                            // Second round: if the dialog is already open, the new items are
                            // appended and the counter is updated. If only YouGlish items exist,
                            // the dialog opens now. If neither round found anything, a toast is
                            // shown. A second reply with server items but no YouGlish items
                            // changes nothing.
                            if (data.result.list.isNotEmpty() && data.result.youglishList.isNotEmpty()) {
                                youglishList.addAll(data.result.youglishList)
                                tv_position.text = ("${videoPosition + 1}/${serverList.size + youglishList.size}")
                            } else if (data.result.list.isEmpty() && data.result.youglishList.isNotEmpty()) {
                                showVideoDialog(data.result)
                            } else if (data.result.list.isEmpty() && data.result.youglishList.isEmpty()) {
                                val toast = Toast.makeText(mActivity, getString(R.string.related_sentence_no), Toast.LENGTH_SHORT)
                                toast.show()
                            }
                            // Resetting the flag lets the next row click start a fresh two-round
                            // lookup.
                            isFirstRun = true
                            DialogManager.instance.cancelLoading()
                        }
                    }
                }
            }
            is ExceptionLogRes -> {
                if (data.status == 0) {
                    mActivity.runOnUiThread {
                        // Stored so repeated identical exceptions are not logged again; see
                        // errorString.
                        errorString = data.result.errorReason
                    }
                }
            }
            is LocalData -> {
                if (data.res is StudyVocabularyListRes) {
                    mActivity.runOnUiThread {
                        // The caption mode is read for "zh-tw" with 3 as the default, and
                        // simplified display applies only when the learning language is 1.
                        val captionMode = DataManager.instance.sp?.getVideoCaptionMode("zh-tw", 3)
                        isChineseSimple = (language == 1) && (captionMode == YouTubeActivity.CaptionMode.Simple.ordinal || captionMode == YouTubeActivity.CaptionMode.SimpleBilingual.ordinal)
                        adapter.setChineseSimple(isChineseSimple)
                        list.clear()
                        allList.clear()
                        val res = data.res as StudyVocabularyListRes
                        val result = res.result
                        // A reply whose first row has an empty vocabulary is treated as empty. The
                        // lists stay cleared, and the empty-state label becomes visible.
                        if (res.status == 0 && result != null && !result.list.getOrNull(0)?.vocabulary.isNullOrEmpty()) {
                            list.addAll(result.list)
                            allList.addAll(result.list)
                        }
                        adapter.notifyDataSetChanged()
                        requireView().findViewById<TextView>(R.id.tv_notrecord)?.visibility = if (list.size > 0) View.GONE else View.VISIBLE
                    }
                }
            }
        }
    }

    private fun setActionBar() {
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(getString(R.string.title_my_voc))
        // The search icon toggles the search bar. Hiding the bar first calls closeKeywordSearch,
        // so the highlight and the match positions are cleared too.
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(3, R.drawable.search)?.setOnClickListener {
            if (requireView().findViewById<ConstraintLayout>(R.id.cl_search).visibility == View.VISIBLE) {
                closeKeywordSearch()
                requireView().findViewById<ConstraintLayout>(R.id.cl_search).visibility = View.GONE
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.cl_search).visibility = View.VISIBLE
            }
        }
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(2, R.drawable.sort)?.setOnClickListener {
            showSort()
        }
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setImage(1, R.drawable.setting)?.setOnClickListener {
            showSettingDialog()
        }
    }

    private fun showSettingDialog() {
        // showCustom can return null, and in that case no listeners are attached.
        DialogManager.instance.showCustom(mActivity, R.layout.dialog_voc_setting)?.also {
            val sb_rate = it.findViewById<SeekBar>(R.id.sb_rate)
            val tv_rate = it.findViewById<TextView>(R.id.tv_rate)
            val sp_language = it.findViewById<Spinner>(R.id.sp_language)
            val tv_done = it.findViewById<TextView>(R.id.tv_done)
            val tv_cancel = it.findViewById<TextView>(R.id.tv_cancel)
            sp_language.adapter = ArrayAdapter(mActivity, R.layout.item_textview3, languages)
            sp_language.setSelection(translatedLanguage)
            // When preferences are unavailable the rate defaults to 0.1, which maps to progress
            // 10.
            val value = DataManager.instance.sp?.speakRate ?: 0.1f
            // progress is the speaking rate in percent
            var rate = if (value == 0f) 10 else (value * 100).toInt()
            sb_rate.progress = rate
            tv_rate.text = (rate.toFloat() / 100).toString()
            sb_rate.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    rate = progress
                    tv_rate.text = (progress.toFloat() / 100).toString()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            })
            // rate is read when Done is clicked, so the listener receives the latest seek bar
            // value along with the spinner.
            tv_done.setOnClickListener { SpeakRateConfirmListener(Ref.IntRef().apply { element = rate }, sp_language, this).onClick(it) }
            tv_cancel.setOnClickListener { DialogManager.instance.cancelDialog() }
        }
    }

    private fun showSort() {
        // Positions in voc_sort_list must match the cases in the when below.
        val sortList = arrayListOf<String>().apply { addAll(resources.getStringArray(R.array.voc_sort_list)) }
        DialogManager.instance.showList2(mActivity, sortList.toTypedArray(), getString(R.string.sorting))?.also {
            // Posted so the dialog list has laid out its rows. The checkmark goes on the child at
            // sort minus firstVisiblePosition, and nothing is marked if that row is off screen.
            it.post {
                it.getChildAt(sort - it.firstVisiblePosition)?.findViewById<ImageView>(R.id.img_select)?.visibility = View.VISIBLE
            }
            it.setOnItemClickListener { _, _, pos, _ ->
                DialogManager.instance.cancelDialog()
                // Sorting moves rows, so an open panel is closed while expandPosition still points
                // at the right row.
                if (expandPosition != -1) {
                    setCaptionPanelView(expandPosition, false)
                }
                sort = pos
                // Each sort starts from allList. For example, choosing 1 shows the load order
                // reversed, and choosing 4 puts the most practiced word first.
                val sorted = when (pos) {
                    0 -> allList
                    1 -> allList.reversed()
                    2 -> allList.sortedBy { item -> item.vocabulary }
                    3 -> allList.sortedByDescending { item -> item.vocabulary }
                    4 -> allList.sortedByDescending { item -> item.practiceCount }
                    5 -> allList.sortedByDescending { item -> item.correctCount }
                    else -> allList
                }
                list.clear()
                list.addAll(sorted)
                // Match positions refer to the old order, so the search is cleared after
                // re-sorting.
                closeKeywordSearch()
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun initList() {
        // The adapter holds references to list and deleteList, so a recreated view reuses it
        // instead of building a new one.
        if (!::adapter.isInitialized) {
            adapter = VocabularyListAdapter(mActivity, list, deleteList)
        }
        requireView().findViewById<ListView>(R.id.listView).adapter = adapter
        requireView().findViewById<ListView>(R.id.listView).setOnItemClickListener { parent, view, position, id ->
            val lastExpandPosition = expandPosition
            // The clicked row's panel group tells whether it is currently collapsed. A GONE group
            // means the click should open it.
            val group = requireView().findViewById<ListView>(R.id.listView).getChildAt(position - requireView().findViewById<ListView>(R.id.listView).firstVisiblePosition)?.findViewById<Group>(R.id.group_panel)
            val isCloseAction = group?.visibility == View.GONE
            // Opening a row first collapses the row that was open before, so only one panel stays
            // open.
            if (isCloseAction && lastExpandPosition != -1) {
                setCaptionPanelView(lastExpandPosition, false)
            }
            expandPosition = if (isCloseAction) position else -1
            setCaptionPanelView(position, isCloseAction)
            // If the adapter still recorded this row as open while its view showed it collapsed,
            // the click closes it. Otherwise, clicking row 3 and then row 5 closes 3 and opens 5,
            // and clicking 5 again closes it.
            if (isCloseAction && lastExpandPosition == position) {
                expandPosition = -1
                setCaptionPanelView(position, false)
            }
        }
        // Row-level actions from the adapter come back into this fragment through
        // VocabularyListListener.
        adapter.setVocabularyListener(VocabularyListListener(this))
    }

    internal fun showEditDialog(position: Int) {
        DialogManager.instance.showCustom(mActivity, R.layout.dialog_voc_edit, true)?.also {
            val ed_voc = it.findViewById<EditText>(R.id.ed_voc)
            val ed_translated = it.findViewById<EditText>(R.id.ed_translated)
            val img_voc_delete = it.findViewById<ImageView>(R.id.img_voc_delete)
            val img_translated_delete = it.findViewById<ImageView>(R.id.img_translated_delete)
            val tv_done = it.findViewById<TextView>(R.id.tv_done)
            val tv_cancel = it.findViewById<TextView>(R.id.tv_cancel)
            val data = list[position]
            // When simplified display is on, the word is shown in simplified form, while
            // data.vocabulary keeps the stored form.
            val shownVoc = if (this.isChineseSimple) ZhConverterUtil.toSimple(data.vocabulary) else data.vocabulary
            ed_voc.setText(shownVoc)
            ed_translated.setText(data.translated)
            img_voc_delete.setOnClickListener { ed_voc.setText("") }
            img_translated_delete.setOnClickListener { ed_translated.setText("") }
            tv_done.setOnClickListener {
                // If the user left the displayed text unchanged, the stored form is sent back.
                // That way the display conversion alone never counts as an edit.
                val voc = ed_voc.text.toString().let { if (it == shownVoc) data.vocabulary else it }
                val translation = ed_translated.text.toString()
                if (voc == data.vocabulary && translation == data.translated) {
                    Toast.makeText(mActivity, "Please make some changes", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // speechPosition records the edited row. The edit reply in update() closes the
                // dialog and reloads the list.
                speechPosition = position
                DialogManager.instance.showLoading(mActivity)
                DataManager.instance.doStudyVocabularyEdit(StudyVocabularyEditReq(data.vocabularyID, voc, translation))
            }
            tv_cancel.setOnClickListener { DialogManager.instance.cancelDialog() }
        }
    }

    /**
     * Creates the speaker on first use or when isReset is true, and speaks inside initSuccess once
     * the engine is ready. Otherwise it reuses the speaker, stopping any speech in progress before
     * speaking the new text.
     */
    fun speakText(language: String, text: String, rate: Float = 0.8f, isReset: Boolean = false, isCheck: Boolean = false) {
        if (!::ttsManager.isInitialized || isReset) {
            if (::ttsManager.isInitialized) ttsManager.releaseSpeaker()
            ttsManager = TextToSpeechManager(mActivity, object : TextToSpeechManager.SpeakerListener {
                override fun initSuccess() {
                    ttsManager.setSpeechRate(rate)
                    ttsManager.setLanguage(language)
                    // 4 means the voice data of the language is missing
                    if (ttsManager.speakText(text) == 4 && !isCheck) {
                        (mActivity as? MainActivity)?.installTtsLanguage(language)
                    }
                }
            })
        } else {
            ttsManager.stopSpeaking()
            ttsManager.setSpeechRate(rate)
            ttsManager.setLanguage(language)
            val r = ttsManager.speakText(text)
            if (r == 4) {
                (mActivity as? MainActivity)?.installTtsLanguage(language)
                // After the install prompt, the engine is rebuilt with empty text and isCheck set
                // to true, so initSuccess does not prompt a second time.
                speakText(language, "", 1f, true, true)
            } else if (r != 0)
                // Any result other than 0 or 4 rebuilds the engine at rate 1 with empty text. The
                // original text is not spoken again.
                speakText(language, "", 1f, true)
        }
    }

    internal fun setCaptionPanelView(position: Int, visible: Boolean) {
        // The adapter remembers the open row so it is drawn correctly when scrolled back into
        // view. The direct view change below only affects a row that is currently on screen.
        adapter.setExpandPosition(if (!visible) -1 else position)
        val firstVisibleItem = requireView().findViewById<ListView>(R.id.listView).firstVisiblePosition
        // Visible rows are children starting at firstVisiblePosition, so an off-screen row yields
        // null and only the adapter state changes.
        requireView().findViewById<ListView>(R.id.listView).getChildAt(position - firstVisibleItem)?.findViewById<Group>(R.id.group_panel)?.visibility = (if (visible) View.VISIBLE else View.GONE)
        // Opening the last row scrolls to it so its panel is not hidden below the bottom edge.
        if (visible && position == list.size - 1) {
            requireView().findViewById<ListView>(R.id.listView).setSelection(position)
        }
    }

    /**
     * Starts one round of the related-sentence lookup for a row. It does not start an activity;
     * the replies open the dialog in update().
     */
    internal fun startToYouTubeActivity(position: Int, isYouglish: Boolean = false) {
        val voc = list[position].vocabulary
        var vocSearch = voc
        val iso639Code2Index = Method.getLanguageIndex(languageCode)
        // For language index 1 the search text is converted to traditional characters.
        if (iso639Code2Index == 1) {
            vocSearch = ZhConverterUtil.toTraditional(vocSearch)
        }
        val youglishLanguageCode = Method.getYouglishLanguageCode(languageCode)
        // The loading dialog is shown only when a lookup begins, not during the second round.
        if (isFirstRun) {
            DialogManager.instance.showLoading(mActivity)
        }
        if (isYouglish) {
            // The YouGlish page is fetched with the unconverted word, and its HTML is forwarded to
            // the related-sentence request together with the converted search text.
            DataManager.instance.doYouglish(voc, youglishLanguageCode) { html ->
                val currentFragment = Method.getCurrentFragment(mActivity as AppCompatActivity) ?: this
                // only request when the user is still on the same page
                if (currentFragment == fragmentNow) {
                    DataManager.instance.doStudyRelateSentence(StudyRelateSentenceReq(iso639Code2Index, vocSearch, html))
                }
            }
        } else {
            // The first round sends empty HTML, so the reply contains server results only.
            DataManager.instance.doStudyRelateSentence(StudyRelateSentenceReq(iso639Code2Index, vocSearch, ""))
        }
    }

    /**
     * Builds the sentence player dialog from a lookup result. It appends the result to the shared
     * lists and pages through them with videoPosition. If inflating the layout fails, it removes
     * any leftover player fragment and tries again.
     */
    private fun showVideoDialog(result: StudyRelateSentenceRes.Result) {
        try {
            DialogManager.instance.showCustom(mActivity, R.layout.dialog_voc_player)?.also { dialogView ->
                val img_play = dialogView.findViewById<ImageView>(R.id.img_play)
                val img_last = dialogView.findViewById<ImageView>(R.id.img_last)
                val img_next = dialogView.findViewById<ImageView>(R.id.img_next)
                val img_gotovideo = dialogView.findViewById<ImageView>(R.id.img_gotovideo)
                val img_translate = dialogView.findViewById<ImageView>(R.id.img_translate)
                val img_copy = dialogView.findViewById<ImageView>(R.id.img_copy)
                val tv_translation = dialogView.findViewById<TextView>(R.id.tv_translation)
                val img_collection = dialogView.findViewById<ImageView>(R.id.img_collection)
                val img_search = dialogView.findViewById<ImageView>(R.id.img_search)
                val tv_sample = dialogView.findViewById<TextView>(R.id.tv_sample)
                val tv_come_from = dialogView.findViewById<TextView>(R.id.tv_come_from)
                val tv_more = dialogView.findViewById<TextView>(R.id.tv_more)
                val tv_done = dialogView.findViewById<TextView>(R.id.tv_done)
                val tv_goto_video = dialogView.findViewById<TextView>(R.id.tv_goto_video)
                val tv_cancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
                val view_navigation = dialogView.findViewById<View>(R.id.view)
                val cl_goto_video = dialogView.findViewById<View>(R.id.cl_goto_video)
                val cl_search_result = dialogView.findViewById<View>(R.id.cl_search_result)
                val cl_search_bar = dialogView.findViewById<View>(R.id.cl_search_bar)
                val img_search_back = dialogView.findViewById<ImageView>(R.id.img_search_back)
                val img_search_play = dialogView.findViewById<ImageView>(R.id.img_search_play)
                val img_search_collection = dialogView.findViewById<ImageView>(R.id.img_search_collection)
                val tv_search_sample = dialogView.findViewById<TextView>(R.id.tv_search_sample)
                val tv_select = dialogView.findViewById<TextView>(R.id.tv_select)
                val tv_result = dialogView.findViewById<TextView>(R.id.tv_result)
                val tv_search_translation = dialogView.findViewById<TextView>(R.id.tv_search_translation)
                val tv_search_title = dialogView.findViewById<TextView>(R.id.tv_search_title)
                val group_result = dialogView.findViewById<Group>(R.id.group_result)
                var isMoreExpand = false
                // Kept in a field so the second round of the lookup can update the counter after
                // the dialog is already open.
                tv_position = dialogView.findViewById<TextView>(R.id.tv_position)
                val fragmentManager = mActivity.supportFragmentManager
                val youtubeFragment = fragmentManager.findFragmentById(R.id.fg_youtube) as? YouTubePlayerSupportFragment
                fragmentNow = Method.getCurrentFragment(mActivity as AppCompatActivity) ?: this
                val keyword = result.keyword
                // Paging restarts at the first item. The new items are appended because the first
                // round already cleared both lists.
                videoPosition = 0
                serverList.addAll(result.list)
                youglishList.addAll(result.youglishList)
                // The label shows whether the current position falls in serverList or
                // youglishList.
                tv_come_from.text = if (videoPosition < serverList.size) "iTalkuTalk" else "YouTube"
                // open the current video: this app's videos in the app, YouGlish ones in YouTube
                tv_done.setOnClickListener(VideoOpenListener(tv_cancel, this, result))
                tv_cancel.setOnClickListener {
                    view_navigation.visibility = View.GONE
                    cl_goto_video.visibility = View.GONE
                }
                view_navigation.setOnClickListener {
                    view_navigation.visibility = View.GONE
                    cl_goto_video.visibility = View.GONE
                }
                // Copying uses the sample text currently shown together with the fragment's
                // clipboard manager.
                img_copy.setOnClickListener(CopyTextListener(tv_sample, this, result))
                // The translate icon toggles the translation. When the translation is hidden, the
                // icon fetches it again instead of reusing an earlier one.
                img_translate.setOnClickListener {
                    if (tv_translation.visibility == View.VISIBLE) {
                        tv_translation.visibility = View.GONE
                    } else {
                        setGoogleTranslation(tv_sample, tv_translation, img_translate)
                    }
                }
                img_gotovideo.setOnClickListener(GotoVideoListener(tv_goto_video, view_navigation, cl_goto_video, this, result))
                img_search.setOnClickListener {
                    isMoreExpand = !isMoreExpand
                    group_result.visibility = if (isMoreExpand) View.VISIBLE else View.GONE
                }
                // The player fragment comes from the dialog layout but is looked up through the
                // activity's fragment manager.
                if (youtubeFragment != null) {
                    try {
                        youtubeFragment.initialize("null", object : YouTubePlayer.OnInitializedListener {
                            override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, player: YouTubePlayer?, wasRestored: Boolean) {
                                if (player == null) return
                                player.setShowFullscreenButton(false)

                                // Re-renders the source label, the sample, the counter and the
                                // cued video for the current videoPosition, and hides any
                                // translation belonging to the previous sample.
                                fun showCurrentSample() {
                                    tv_come_from.text = if (videoPosition < serverList.size) "iTalkuTalk" else "YouTube"
                                    tv_translation.visibility = View.GONE
                                    setSample(serverList, youglishList, keyword, videoPosition, tv_sample, tv_position, img_collection, player)
                                }

                                showCurrentSample()
                                img_play.setOnClickListener { player.exist()?.play() }
                                img_last.setOnClickListener {
                                    if (videoPosition > 0) {
                                        videoPosition--
                                        showCurrentSample()
                                    }
                                }
                                img_next.setOnClickListener {
                                    // The upper bound is the combined size. For example, with 3
                                    // server and 2 other items, Next stops at position 4.
                                    if (videoPosition + 1 < serverList.size + youglishList.size) {
                                        videoPosition++
                                        showCurrentSample()
                                    }
                                }
                            }

                            override fun onInitializationFailure(provider: YouTubePlayer.Provider?, initializationResult: YouTubeInitializationResult?) {
                            }
                        })
                    } catch (e: IllegalStateException) {
                        // The initialization failure is logged once per distinct message and then
                        // ignored, so the dialog stays open without a player.
                        if (errorString != e.toString()) {
                            DataManager.instance.doExceptionLog(ExceptionLogReq("VocabularyListFragment_fg_youtube?.initialize", e.toString()))
                        }
                        e.printStackTrace()
                    }
                }
                // Dismissing the dialog removes the player fragment, so the layout can be inflated
                // again next time. The InflateException handler below covers the case where the
                // fragment is still present.
                DialogManager.instance.dialog?.setOnDismissListener {
                    youtubeFragment?.also { fragment ->
                        val transaction = fragmentManager.beginTransaction()
                        transaction.remove(fragment).commit()
                    }
                }
            }
        } catch (e: InflateException) {
            if (errorString != e.toString()) {
                DataManager.instance.doExceptionLog(ExceptionLogReq("VocabularyListFragment_showVideoDialog", e.toString()))
            }
            val fragmentManager = mActivity.supportFragmentManager
            val youtubeFragment = fragmentManager.findFragmentById(R.id.fg_youtube) as? YouTubePlayerSupportFragment
            youtubeFragment?.also { fragment ->
                if (!fragmentManager.isDestroyed) {
                    val transaction = fragmentManager.beginTransaction()
                    transaction.remove(fragment).commit()
                }
            }
            // retry once the old player fragment is gone
            Handler().postDelayed(Runnable {
                showVideoDialog(result)
            }, 300)
        }
    }

    /**
     * Collects or uncollects a caption, depending on whether it is in list and whether it is in
     * deleteList. An uncollect for a word that is absent or already removed does nothing, and so
     * does an empty caption.
     */
    internal fun setCollection(caption: String, isCaptionCollection: Boolean, translation: String) {
        if (caption.isEmpty())
            return
        val any = list.any { it.vocabulary == caption }
        val remove = deleteList.any { it.caption == caption }
        if (any) {
            if (remove && isCaptionCollection) {
                // collect a deleted vocabulary again and move it to the top
                list.firstOrNull { it.vocabulary == caption }?.also { data ->
                    val info = Info(data.vocabularyID, "", if (data.language == 1) ZhConverterUtil.toTraditional(caption) else caption, data.language)
                    val req = VideoCaptionCollectionReq(arrayOf(info), 1)
                    var removeIndex = -1
                    // The loop keeps the last matching index, so exactly one deleteList entry is
                    // removed even if the caption appears more than once.
                    deleteList.forEachIndexed { index, info1 ->
                        if (info1.caption == caption) {
                            removeIndex = index
                        }
                    }
                    if (removeIndex != -1) {
                        deleteList.removeAt(removeIndex)
                    }
                    list.remove(data)
                    list.add(0, data)
                    isDialogSearch = true
                    adapter.notifyDataSetChanged()
                    DataManager.instance.doVideoCaptionCollection(req)
                }
            } else if (!remove && !isCaptionCollection) {
                // delete the vocabulary
                list.firstOrNull { it.vocabulary == caption }?.also { data ->
                    val text = if (data.language == 1) ZhConverterUtil.toTraditional(caption) else caption
                    val info = Info(data.vocabularyID, "", text, data.language)
                    val req = VideoCaptionCollectionReq(arrayOf(info), 2)
                    // The local entry keeps the row's videoID and the fragment's language, while
                    // the request itself is sent with an empty videoID.
                    deleteList.add(Info(data.vocabularyID, data.videoID, text, language))
                    isDialogSearch = true
                    adapter.notifyDataSetChanged()
                    DataManager.instance.doVideoCaptionCollection(req)
                }
            } else if (!remove && isCaptionCollection) {
                // already collected, move it to the top
                list.firstOrNull { it.vocabulary == caption }?.also { data ->
                    val info = Info(data.vocabularyID, "", if (data.language == 1) ZhConverterUtil.toTraditional(caption) else caption, data.language)
                    val req = VideoCaptionCollectionReq(arrayOf(info), 1)
                    list.remove(data)
                    list.add(0, data)
                    isDialogSearch = true
                    adapter.notifyDataSetChanged()
                    DataManager.instance.doVideoCaptionCollection(req)
                }
            }
        } else {
            if (isCaptionCollection) {
                val text = if (language == 1) ZhConverterUtil.toTraditional(caption) else caption
                val info = Info("", "", text, language)
                val req = VideoCaptionCollectionReq(arrayOf(info), 1)
                // The new row has an empty vocabularyID and zero counts. The isDialogSearch branch
                // of update() fills in the ID when the reply arrives.
                val recyclerList = StudyVocabularyListRes.List(info.vocabularyID, info.videoID, "", "", "", language, text, 0, 0, 0, translation, 0, 0, 0, 0, 0, 0, 0, 0, true)
                list.add(0, recyclerList)
                allList.add(0, recyclerList)
                isDialogSearch = true
                adapter.notifyDataSetChanged()
                DataManager.instance.doVideoCaptionCollection(req)
            }
        }
    }

    internal fun setGoogleTranslation(tv_sample: TextView, tv_translation: TextView, img_translate: ImageView) {
        tv_translation.visibility = View.GONE
        // Both languages are compared as language codes in server numbering. If they are equal, a
        // notice is shown instead of making a network call.
        if (Method.getLanguageCode(Method.changeLanguageToServerList(translatedLanguage)) == Method.getLanguageCode(language)) {
            tv_translation.text = getString(R.string.can_not_translate_the_same_language)
            tv_translation.visibility = View.VISIBLE
        } else
            Thread(Runnable {
                val strings = GoogleAPI.getInstance().translate(tv_sample.text.toString(), translatedLanguage)
                mActivity.runOnUiThread {
                    tv_translation.text = strings[0]
                    tv_translation.visibility = View.VISIBLE
                }
            }).start()
        // The icon switches to its enabled image immediately, before any translation has arrived.
        img_translate.setImageDrawable(mActivity.getDrawable(R.drawable.google_enable))
    }

    internal fun setSample(serverList: ArrayList<StudyRelateSentenceRes.ServerList>, youglishList: ArrayList<StudyRelateSentenceRes.YouglishList>, collectedWord: String, videoPosition: Int, tv_sample: TextView, tv_position: TextView, img_collection_sample: ImageView, player: YouTubePlayer?) {
        val videoID: String
        val videoUrl: String
        // Positions below serverList.size read serverList, and the rest read youglishList offset
        // by that size. With 3 server items, position 4 reads youglishList[1].
        val res = if (serverList.size > videoPosition) {
            if (serverList.isEmpty()) {
                return
            }
            val item = serverList[videoPosition]
            videoID = item.videoID
            videoUrl = item.videoUrl
            Triple(Method.getYouTubeID(item.videoUrl), item.time, item.sentence)
        } else {
            if (youglishList.isEmpty()) {
                return
            }
            val item = youglishList[videoPosition - serverList.size]
            videoID = ""
            videoUrl = ""
            Triple(first = item.youtubeID, second = item.time, third = item.sentence)
        }
        // Times are multiplied by 1000 because cueVideo takes milliseconds. For example, 12
        // becomes 12000. A released player turns this into a no-op through exist().
        player?.exist()?.cueVideo(res.first, res.second * 1000)
        tv_sample.text = colorKeyword(res.third, collectedWord)
        // With moreVideo set, the denominator counts only server items.
        if (moreVideo) {
            tv_position.text = "${videoPosition + 1}/${serverList.size}"
        } else {
            tv_position.text = "${videoPosition + 1}/${serverList.size + youglishList.size}"
        }
        val any = list.any { it.vocabulary == res.third }
        val remove = deleteList.any { it.caption == res.third }
        // A sample counts as collected only if it appears in list and not in deleteList.
        val isCollection = any && !remove
        img_collection_sample.setImageResource(if (isCollection) R.drawable.voc_collection else R.drawable.voc_collection_before)
        // On click the state is checked again, because earlier clicks may have changed it. The
        // icon is then flipped right away, without waiting for the server reply.
        img_collection_sample.setOnClickListener {
            val sentence = res.third
            val collected = isSampleCollection(sentence).first
            setCollection(sentence, !collected, "")
            img_collection_sample.setImageResource(if (!collected) R.drawable.voc_collection else R.drawable.voc_collection_before)
        }
    }

    /**
     * Returns whether the text counts as collected, plus its vocabularyID. Entries in deleteList
     * count as not collected even when their row is still in list, and the ID is "" whenever the
     * text is not collected.
     */
    internal fun isSampleCollection(text: String): Pair<Boolean, String> {
        val data = deleteList.any { it.caption == text }
        return if (!data) {
            val firstOrNull = list.firstOrNull { it.vocabulary == text }
            Pair(firstOrNull != null, firstOrNull?.vocabularyID ?: "")
        } else {
            Pair(false, "")
        }
    }

    private fun colorKeyword(sentence: String, colorText: String): SpannableStringBuilder {
        val isChinese = language == 1
        val captionMode = DataManager.instance.sp?.getVideoCaptionMode("zh-tw", 3)
        val isSimple = (captionMode == YouTubeActivity.CaptionMode.Simple.ordinal) || (captionMode == YouTubeActivity.CaptionMode.SimpleBilingual.ordinal)
        // The same conversion is applied to the sentence and to the keyword, so they still match
        // when simplified display is on.
        val showSentence = if (isChinese && isSimple) ZhConverterUtil.toSimple(sentence) else sentence
        val showColorText = if (isChinese && isSimple) ZhConverterUtil.toSimple(colorText) else colorText
        val sb = SpannableString(showSentence)
        // the keyword is matched literally, ignoring case
        val regex = Regex(Regex.escape(showColorText.toLowerCase()))
        regex.findAll(showSentence.toLowerCase()).forEach {
            sb.setSpan(ForegroundColorSpan(Color.parseColor("#EA0000")), it.range.first, (it.range.last + 1), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return SpannableStringBuilder(sb)
    }

    private fun doStudyVocabularyList(isLocal: Boolean) {
        // A local call asks DataManager for the cached list, which arrives as LocalData. A server
        // call first resets keyword and sort, so the reply comes back in default order.
        if (isLocal) {
            DataManager.instance.getVocabularyRecord(language)
        } else {
            keyword = ""
            sort = 0
            DataManager.instance.doStudyVocabularyList(StudyVocabularyListReq(null, sort, language, keyword))
        }
    }

    /**
     * Compares entries with isValueEqual, so the match depends on caption, language and videoID.
     */
    internal fun isContainValue(list: ArrayList<Info>, info: Info): Boolean {
        list.forEach {
            if (isValueEqual(it, info))
                return true
        }
        return false
    }

    /**
     * vocabularyID is not part of the comparison.
     */
    private fun isValueEqual(param: Info, param2: Info): Boolean =
            param.caption == param2.caption && param.language == param2.language && param.videoID == param2.videoID

    /**
     * Moves forward from i past positions that are keys in symbolIndexMap or blank characters,
     * then passes the first other position to completion. For example, "ab, c" with key 2 and i =
     * 2 skips 2 and 3 and returns 4. Once i reaches pureText.length, only the map check can keep
     * it moving.
     */
    internal fun getNextFocusEditTextID(i: Int, symbolIndexMap: SortedMap<Int, String>, pureText: String, completion: (result: Int) -> Unit) {
        if (symbolIndexMap.containsKey(i) || (i < pureText.length && pureText[i].toString().isBlank())) {
            getNextFocusEditTextID(i + 1, symbolIndexMap, pureText, completion)
        } else {
            completion(i)
        }
    }

    internal fun getLastFocusEditTextID(i: Int, symbolIndexMap: SortedMap<Int, String>, pureText: String, completion: (result: Int) -> Unit) {
        // Same as above but moving backward. The blank check stops at 0, so "a ,b" with key 2 and
        // i = 2 returns 0. If 0 itself is a key, the result is -1.
        if (symbolIndexMap.containsKey(i) || (i > 0 && pureText[i].toString().isBlank())) {
            getLastFocusEditTextID(i - 1, symbolIndexMap, pureText, completion)
        } else {
            completion(i)
        }
    }

    private fun setListen() {
        // perform keyword search when the search key in the soft keyboard is pressed
        requireView().findViewById<EditText>(R.id.ed_search).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performKeywordSearch()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // perform keyword search when the search text is clicked
        requireView().findViewById<TextView>(R.id.tv_search).setOnClickListener { performKeywordSearch() }

        // go down
        requireView().findViewById<ImageView>(R.id.img_down).setOnClickListener {
            // Nothing happens when no search is active or the last match is already selected.
            if (keywordCurrentIndex < 0 || keywordCurrentIndex + 1 >= keywordIndexList.size)
                return@setOnClickListener

            // For example, with matches [2, 7, 9] and the first one selected, Down unhighlights
            // row 2 and moves to row 7.
            val preSearchWordIndex = keywordIndexList[keywordCurrentIndex]
            val nextSearchWordIndex = keywordIndexList[keywordCurrentIndex + 1]
            keywordCurrentIndex++

            setBgColor(preSearchWordIndex, nextSearchWordIndex)
        }

        // go up
        requireView().findViewById<ImageView>(R.id.img_up).setOnClickListener {
            // This also returns while keywordCurrentIndex is -1, so Up is safe when no search is
            // active.
            if (keywordCurrentIndex - 1 < 0)
                return@setOnClickListener

            val preSearchWordIndex = keywordIndexList[keywordCurrentIndex]
            val nextSearchWordIndex = keywordIndexList[keywordCurrentIndex - 1]
            keywordCurrentIndex--

            setBgColor(preSearchWordIndex, nextSearchWordIndex)
        }

        // when click cancel button, close keyword search function
        requireView().findViewById<ImageView>(R.id.img_cancel).setOnClickListener {
            closeKeywordSearch()
            requireView().findViewById<ConstraintLayout>(R.id.cl_search).visibility = View.GONE
        }
    }

    fun doActionViewIntent(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The intent is started only if some app can handle it; otherwise a toast is shown.
        if (intent.resolveActivity(mActivity.packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(mActivity, "No application can open it", Toast.LENGTH_SHORT).show()
        }
    }

    private fun performKeywordSearch() {
        Method.hideKeyBoard(mActivity as AppCompatActivity)

        // The open panel is closed first, so highlighted rows line up with the rows on screen.
        if (expandPosition != -1) {
            setCaptionPanelView(expandPosition, false)
        }

        // The old highlight is removed before the match positions are cleared, because afterwards
        // its row could no longer be found.
        if (keywordCurrentIndex >= 0 && keywordCurrentIndex < keywordIndexList.size) {
            requireView().findViewById<ListView>(R.id.listView).getChildAt(keywordIndexList[keywordCurrentIndex] - requireView().findViewById<ListView>(R.id.listView).firstVisiblePosition)?.setBackgroundColor(resources.getColor(android.R.color.white, null))
        }

        DialogManager.instance.cancelDialog()
        keyword = requireView().findViewById<EditText>(R.id.ed_search).text.toString()
        keywordIndexList.clear()
        keywordCurrentIndex = -1
        requireView().findViewById<ConstraintLayout>(R.id.cl_keyword).visibility = View.GONE

        if (keyword.isEmpty())
            return

        // Matching ignores case and checks both the word and its translation, recording positions
        // in the current list order.
        list.forEachIndexed { index, it ->
            if (it.vocabulary.toLowerCase().contains(keyword.toLowerCase()) || it.translated.toLowerCase().contains(keyword.toLowerCase())) {
                keywordIndexList.add(index)
            }
        }

        if (keywordIndexList.size > 0) {
            keywordCurrentIndex = 0
            requireView().findViewById<ConstraintLayout>(R.id.cl_keyword).visibility = View.VISIBLE

            // Passing the same index twice simply highlights the first match.
            setBgColor(keywordIndexList[0], keywordIndexList[0])
        } else {
            val toast = Toast.makeText(mActivity, getString(R.string.no_record), Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    internal fun closeKeywordSearch() {
        // The current match is unhighlighted before the positions are cleared. After that the
        // field is emptied and the navigator is hidden.
        if (keywordCurrentIndex >= 0 && keywordCurrentIndex < keywordIndexList.size) {
            requireView().findViewById<ListView>(R.id.listView).getChildAt(keywordIndexList[keywordCurrentIndex] - requireView().findViewById<ListView>(R.id.listView).firstVisiblePosition)?.setBackgroundColor(resources.getColor(android.R.color.white, null))
        }

        keyword = ""
        keywordCurrentIndex = -1
        keywordIndexList.clear()
        requireView().findViewById<EditText>(R.id.ed_search).setText("")
        requireView().findViewById<ConstraintLayout>(R.id.cl_keyword).visibility = View.GONE
    }

    private fun setBgColor(preSearchWordIndex: Int, nextSearchWordIndex: Int) {
        // The previous row is whitened, then the list scrolls to the next row. Highlighting waits
        // 200 ms so the list has time to lay out the rows after setSelection; a row that is still
        // off screen gets no highlight.
        requireView().findViewById<ListView>(R.id.listView).getChildAt(preSearchWordIndex - requireView().findViewById<ListView>(R.id.listView).firstVisiblePosition)?.setBackgroundColor(resources.getColor(android.R.color.white, null))
        setScrollAndIndex(nextSearchWordIndex)
        requireView().findViewById<ListView>(R.id.listView).postDelayed({
            requireView().findViewById<ListView>(R.id.listView).getChildAt(nextSearchWordIndex - requireView().findViewById<ListView>(R.id.listView).firstVisiblePosition)?.setBackgroundColor(resources.getColor(R.color.gray_light, null))
        }, 200)
    }

    private fun setScrollAndIndex(searchIndex: Int) {
        requireView().findViewById<ListView>(R.id.listView).setSelection(searchIndex)
        // The counter is 1-based, for example "2/3".
        requireView().findViewById<TextView>(R.id.tv_keyword_position).text = "${keywordCurrentIndex + 1}/${keywordIndexList.size}"
    }

    private fun initRecognizer() {
        // Any existing recognizer is cancelled and destroyed before it is replaced.
        if (::recognizer.isInitialized) {
            recognizer.cancel()
            recognizer.destroy()
        }
        recognizer = SpeechRecognizerManager(mActivity, object : SpeechRecognizerManager.SpeechRecognizerListener {
            override fun onReadyForSpeech() {
                alphaAnimation(img_record, true)
                compareManager.resetCorrectIndexList()
            }

            override fun onEndOfSpeech() {
                img_record?.setImageResource(R.drawable.record2)
                alphaAnimation(img_record, false)
                isRecording = false
            }

            override fun onError() {
                img_record?.setImageResource(R.drawable.record2)
                tv_recording?.text = getString(R.string.try_again)
                alphaAnimation(img_record, false)
                isRecording = false
            }

            // The answer is scored against the stored word and its simplified form. getWordResult
            // returns the marked-up word and a percentage, and the score is recorded as a speaking
            // attempt.
            override fun onResults(answer: String) {
                tv_result?.text = if (isChineseSimple) ZhConverterUtil.toSimple(answer) else answer
                // speechPosition still has to point at the row being practiced when results
                // arrive.
                val voc = list[speechPosition].vocabulary
                val vocSimple = ZhConverterUtil.toSimple(voc)
                val data = compareManager.getWordResult(mActivity, isChineseSimple, answer, voc, vocSimple)
                val sb = data.first
                val correct = data.second
                tv_topic?.text = sb
                tv_rate?.text = "$correct %"
                setRecordView(false)
                img_record?.let {
                    alphaAnimation(it, false)
                }
                recordPracticeCount(false, correct)
            }
        })
    }

    internal fun showRecordDialog(item: StudyVocabularyListRes.List) {
        DialogManager.instance.showCustom(mActivity, R.layout.dialog_record)?.also {
            // The fragment fields are rebound to this dialog's views, so the recognizer callbacks
            // update the dialog that is open now.
            tv_topic = it.findViewById(R.id.tv_topic)
            tv_result = it.findViewById(R.id.tv_result)
            tv_rate = it.findViewById(R.id.tv_rate)
            tv_count = it.findViewById(R.id.tv_count)
            tv_recording = it.findViewById(R.id.tv_recording)
            img_record = it.findViewById(R.id.img_record)
            val voc = item.vocabulary
            tv_topic?.text = if (isChineseSimple) ZhConverterUtil.toSimple(voc) else voc
            // The counts are read from list[speechPosition], not from item, so the caller must set
            // speechPosition to item's row beforehand.
            tv_count?.text = String.format(getString(R.string.count_correct_and_practice), list[speechPosition].correctCount, list[speechPosition].practiceCount)
            // Recording starts as soon as the dialog opens, in the language of the item.
            recognizer.start(Method.getLanguageCode(item.language))
            isRecording = true
            setRecordView(true)
            img_record?.setOnClickListener { v ->
                if (!isRecording) {
                    setRecordView(true)
                    recognizer.start(Method.getLanguageCode(item.language))
                    isRecording = true
                } else {
                    recognizer.stop()
                    isRecording = false
                }
            }
            // Dismissing the dialog while recording stops the recognizer so it does not keep
            // listening.
            DialogManager.instance.dialog?.setOnDismissListener {
                if (isRecording) {
                    recognizer.stop()
                    isRecording = false
                }
            }
        }
    }

    private fun setRecordView(recording: Boolean) {
        // While recording, the result and score keep their space (INVISIBLE) but the recording
        // label is shown. Afterwards the result and score are shown and the label is removed
        // (GONE).
        tv_result?.visibility = if (!recording) View.VISIBLE else View.INVISIBLE
        tv_rate?.visibility = if (!recording) View.VISIBLE else View.INVISIBLE
        tv_recording?.visibility = if (!recording) View.GONE else View.VISIBLE
        tv_recording?.text = getString(R.string.recording_ai)
        val image = if (!recording) R.drawable.record2 else R.drawable.record_stop2
        img_record?.setImageResource(image)
    }

    internal fun recordPracticeCount(type: Boolean, percent: Int) {
        // Only exactly 100 counts as correct. For example, a speaking score of 80 sends mode 2 and
        // raises practiceCount but not correctCount.
        val correct = percent == 100
        if (type) {
            // type true is "practice spell", mode 4 is correct and mode 5 is wrong
            val mode = if (correct) 4 else 5
            DataManager.instance.doStudyVocabularySpeechRecord(StudyVocabularySpeechRecordReq(list[speechPosition].vocabularyID, mode, "", "", percent))
            if (correct) list[speechPosition].spellCorrectCount++
            tv_count?.text = String.format(getString(R.string.count_correct), list[speechPosition].spellCorrectCount)
        } else {
            // type false is "speak practice", mode 1 is correct and mode 2 is wrong
            val mode = if (correct) 1 else 2
            DataManager.instance.doStudyVocabularySpeechRecord(StudyVocabularySpeechRecordReq(list[speechPosition].vocabularyID, mode, "", "", percent))
            if (correct) list[speechPosition].correctCount++
            list[speechPosition].practiceCount++
            tv_count?.text = String.format(getString(R.string.count_correct_and_practice), list[speechPosition].correctCount, list[speechPosition].practiceCount)
        }
    }

    /**
     * Returns the player only if it is still usable. Reading isPlaying throws
     * IllegalStateException for a released player, and in that case the error is logged once, a
     * message is shown and null is returned, so callers using ?. skip the action.
     */
    internal fun YouTubePlayer?.exist(): YouTubePlayer? {
        if (this != null) {
            try {
                // throws when the player has been released
                isPlaying
                return this
            } catch (e: IllegalStateException) {
                if (errorString != e.toString()) {
                    DataManager.instance.doExceptionLog(ExceptionLogReq("VocabularyListFragment_YouTubePlayer", e.toString()))
                }
                val youtubeFragment = mActivity.supportFragmentManager.findFragmentById(R.id.fg_youtube) as? YouTubePlayerSupportFragment
                try {
                    // Showing the message can itself throw IllegalStateException. That case is
                    // logged the same way, and null is returned as well.
                    DialogManager.instance.showMessage(mActivity, "There is a problem with your YouTube app,\nplease open it and make sure it is working properly,\nand finally return to iTalkuTalk to continue learning")
                    return null
                } catch (e1: IllegalStateException) {
                    if (errorString != e1.toString()) {
                        DataManager.instance.doExceptionLog(ExceptionLogReq("VocabularyListFragment_YouTubePlayer", e1.toString()))
                    }
                    e1.printStackTrace()
                    return null
                }
            }
        }
        return null
    }
}
