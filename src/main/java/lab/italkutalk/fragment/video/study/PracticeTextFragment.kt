/*
 * Runs a vocabulary practice screen: it loads the learner's words from the local record and then
 * from the server, keeps them in allList, and shows a sorted copy in list through the adapter.
 * DataManager replies arrive in update as typed responses, and UI changes are posted to the main
 * thread. The spoken practice dialog starts the recognizer, scores the answer with compareManager,
 * sends the result, and takes the returned correct-day count back in update. deleteList mirrors
 * which captions are collected. speechPosition must point into list before any dialog, record or
 * speech callback reads it.
 */
package lab.italkutalk.fragment.video.study

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.util.Observable
import java.util.SortedMap
import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.adapter.PracticeTextAdapter
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.exception.ExceptionLogRes
import lab.italkutalk.data.study.StudyPracticeRecordReq
import lab.italkutalk.data.study.StudyPracticeRecordRes
import lab.italkutalk.data.study.StudyVocabularyLanguageReq
import lab.italkutalk.data.study.StudyVocabularyLanguageRes
import lab.italkutalk.data.study.StudyVocabularyListReq
import lab.italkutalk.data.study.StudyVocabularyListRes
import lab.italkutalk.data.study.StudyVocabularyUpdateRes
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
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.ZhConverterUtil

class PracticeTextFragment : ObserverFragment(){

    /**
     * The adapter is built around this exact list object, so it is refilled in place rather than
     * replaced. Because list and allList receive the same element references, an edit to an item
     * through list also shows in allList.
     */
    val list = arrayListOf<StudyVocabularyListRes.List>()
    /**
     * Holds the words in load order. setSort reads only from here to rebuild list.
     */
    val allList = arrayListOf<StudyVocabularyListRes.List>()
    /**
     * Holds the captions currently collected. A mode 2 collection reply adds an entry and any
     * other mode removes the first match; the dialog icon and the request mode are both chosen by
     * membership here.
     */
    val deleteList = arrayListOf<Info>()
    /**
     * Filled from R.array.translation_list in onCreate and indexed by translatedLanguage. The
     * picker and the settings label both rely on that index being in range.
     */
    val languages = arrayListOf<String>()

    lateinit var ttsManager: TextToSpeechManager
    /**
     * Returns null until the first speakText call has created the manager.
     */
    internal fun ttsManagerOrNull() = if (::ttsManager.isInitialized) ttsManager else null
    lateinit var compareManager: StringCompareManager
    lateinit var adapter: PracticeTextAdapter
    private lateinit var recognizer: SpeechRecognizerManager
    /**
     * True while the recognizer should be listening. The record button toggles it, the
     * end-of-speech and error callbacks clear it, and dialog dismissal clears it after stopping
     * the recognizer.
     */
    private var isRecording: Boolean = false

    /**
     * These views belong to the speech dialog. They stay null until showRecordDialog binds them,
     * and each new dialog rebinds them, so callbacks always update the latest dialog.
     */
    private var tv_correct_result: TextView? = null
    private var tv_rate: TextView? = null
    private var img_collection: ImageView? = null
    private var img_record: ImageView? = null
    private var img_speaker: ImageView? = null
    private var tv_result: TextView? = null
    internal var tv_count: TextView? = null
    private var tv_recording: TextView? = null


    /**
     * Set on each local load. It is true only when the learning language is 1 and the stored
     * "zh-tw" caption mode is Simple or SimpleBilingual; recognized text is then shown in
     * simplified form.
     */
    var isChineseSimple: Boolean = false
    /**
     * Server code for the learning language, defaulting to 2. languageCode is its ISO form, and
     * the recognizer and text-to-speech both use it.
     */
    var language: Int = 2
    var languageCode: String = "en"
    /**
     * Holds the sort mode from 0 to 4 (see setSort). The JVM setter is renamed to sortValue, so
     * Java callers see that name.
     */
    @set:JvmName("sortValue") internal var sort: Int = 0
    /**
     * Index into languages, converted from the server code with reverseServerListToLanguage.
     */
    internal var translatedLanguage: Int = 0
    /**
     * Index in list of the word being practised. It is -1 until set, and list[speechPosition]
     * would throw while it stays there.
     */
    var speechPosition: Int = -1
    /**
     * Receives the reason text from a successful ExceptionLogRes.
     */
    var errorString = ""

    /**
     * Loads the translation language names once per fragment instance, before any view code
     * indexes them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val stringArray = resources.getStringArray(R.array.translation_list)
        languages.addAll(stringArray)
    }

    /**
     * The initialized check is required because reading an uninitialized lateinit throws; the
     * speaker exists only after speakText ran.
     */
    override fun onDestroy() {
        if (::ttsManager.isInitialized) {
            ttsManager.releaseSpeaker()
        }
        super.onDestroy()
    }

    /**
     * The inflated layout must contain the listView, tv_notrecord and CustomActionBar views that
     * the later lookups expect.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.listview, container, false)

    /**
     * The order matters: the language fields must be set before the loads use language. initList
     * must run before setSort or update touch the lateinit adapter. The empty-state view is shown
     * at first because list is still empty.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        language = DataManager.getInstance().sp?.learningLanguage ?: 2
        languageCode = Method.getTranslationISO(Method.reverseServerListToLanguage(language))
        translatedLanguage = Method.reverseServerListToLanguage(DataManager.getInstance().sp?.translatedLanguage ?: 2)
        initList()
        initRecognizer()
        view?.findViewById<TextView>(R.id.tv_notrecord)?.visibility = if (list.size > 0) View.GONE else View.VISIBLE
        setActionBar()
        // Two requests are made: the cached record first, for a quick display, then the server
        // list. Each reply comes back through update, and the later one replaces the rows shown.
        doStudyVocabularyList(true)
        doStudyVocabularyList(false)
    }

    /**
     * Wires three action bar slots: 3 opens a hint dialog, 2 opens the sort menu, and 1 opens the
     * settings menu.
     */
    private fun setActionBar() {
        view?.findViewById<CustomActionBar>(R.id.CustomActionBar)?.setTitle(getString(R.string.title_practice_read))
        view?.findViewById<CustomActionBar>(R.id.CustomActionBar)?.setImage(3, R.drawable.light)?.also {
            it.setOnClickListener {
                // The hint dialog closes only through its cancel image.
                DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_practice_hint)?.findViewById<ImageView>(R.id.img_cancel)?.setOnClickListener {
                    DialogManager.getInstance().cancel()
                }
            }
        }
        view?.findViewById<CustomActionBar>(R.id.CustomActionBar)?.setImage(2, R.drawable.sort)?.also {
            it.setOnClickListener {
                // The row views are fetched from the dialog just shown, so each lookup must run
                // after showBottomDialog.
                DialogManager.getInstance().showBottomDialog(mActivity, R.layout.sort_menu)
                val unknownTop: TextView? = DialogManager.getInstance().dialog?.findViewById(R.id.tv_unknown_top)
                val unknownBottom: TextView? = DialogManager.getInstance().dialog?.findViewById(R.id.tv_unknown_bottom)
                val forgetTop: TextView? = DialogManager.getInstance().dialog?.findViewById(R.id.tv_forget_top)
                val forgetBottom: TextView? = DialogManager.getInstance().dialog?.findViewById(R.id.tv_forget_bottom)

                DialogManager.getInstance().dialog?.findViewById<LinearLayout>(R.id.ll_unknown)?.apply {
                    setOnClickListener {
                        // Picking this row shuffles the list again and whitens its labels before
                        // the menu closes.
                        setSort(0)
                        unknownTop?.setTextColor(context.resources.getColor(R.color.white))
                        unknownBottom?.setTextColor(context.resources.getColor(R.color.white))
                        DialogManager.getInstance().cancel()
                    }
                }
                DialogManager.getInstance().dialog?.findViewById<LinearLayout>(R.id.ll_asc)?.apply {
                    setOnClickListener {
                        setSort(1)
                        DialogManager.getInstance().cancel()
                    }
                }
                DialogManager.getInstance().dialog?.findViewById<LinearLayout>(R.id.ll_desc)?.apply {
                    setOnClickListener {
                        setSort(2)
                        DialogManager.getInstance().cancel()
                    }
                }

                DialogManager.getInstance().dialog?.findViewById<LinearLayout>(R.id.ll_forget)?.apply {
                    setOnClickListener {
                        setSort(3)
                        forgetTop?.setTextColor(context.resources.getColor(R.color.white))
                        forgetBottom?.setTextColor(context.resources.getColor(R.color.white))
                        DialogManager.getInstance().cancel()
                    }
                }
                DialogManager.getInstance().dialog?.findViewById<LinearLayout>(R.id.ll_remember)?.apply {
                    setOnClickListener {
                        setSort(4)
                        DialogManager.getInstance().cancel()
                    }
                }
                // Colours the current choice when the menu opens. Modes 0 and 1 both light the
                // unknown row, mode 3 lights the forget row, and modes 2 and 4 keep the layout's
                // colours.
                when (sort) {
                    0 -> {
                        unknownTop?.setTextColor(mActivity.resources.getColor(R.color.colorOrange))
                        unknownBottom?.setTextColor(mActivity.resources.getColor(R.color.colorOrange))
                    }
                    1 -> {
                        unknownTop?.setTextColor(mActivity.resources.getColor(R.color.colorOrange))
                        unknownBottom?.setTextColor(mActivity.resources.getColor(R.color.colorOrange))
                    }
                    2 -> {
                    }
                    3 -> {
                        forgetTop?.setTextColor(mActivity.resources.getColor(R.color.colorOrange))
                        forgetBottom?.setTextColor(mActivity.resources.getColor(R.color.colorOrange))
                    }
                    4 -> {
                    }
                    else -> {
                    }
                }
            }
        }
        view?.findViewById<CustomActionBar>(R.id.CustomActionBar)?.setImage(1, R.drawable.setting)?.also {
            it.setOnClickListener {
                DialogManager.getInstance().showBottomDialog(mActivity, R.layout.practice_setting)
                val dialog = DialogManager.getInstance().dialog
                val translateTV = dialog?.findViewById<TextView>(R.id.tv_translation)
                dialog?.findViewById<LinearLayout>(R.id.ll_translation)?.apply {
                    setOnClickListener {
                        // The chosen position is an index into languages. ok saves its server
                        // code, shows loading and requests the change. The
                        // StudyVocabularyLanguageRes branch of update then stops loading and
                        // reloads the list.
                        showTranslationLanguagePickerDialog(dialog, object : MyDialogListener {
                            override fun ok(position: Int) {
                                val userInfoSP = DataManager.getInstance().sp
                                userInfoSP?.translatedLanguage = Method.reverseLanguageToServerList(position)
                                DialogManager.getInstance().showLoading(mActivity)
                                DataManager.getInstance().doStudyVocabularyLanguage(StudyVocabularyLanguageReq(Method.reverseLanguageToServerList(position)))
                            }

                            override fun cancel() {
                                DialogManager.getInstance().cancel()
                            }
                        }, languages, translatedLanguage ?: 0)
                    }
                }
                dialog?.findViewById<LinearLayout>(R.id.ll_speed)?.apply {
                    setOnClickListener {
                        // Passes this fragment to the speed selector, so the chosen rate can reach
                        // its settings.
                        showSpeedSelectorDialog(context, this@PracticeTextFragment, null)
                    }
                }
                dialog?.findViewById<LinearLayout>(R.id.ll_reset)?.apply {
                    setOnClickListener {
                        showResetProgressDialog(context, R.string.reset_text_progress, R.string.reset_text_progress_ensure, listener = object : MyDialogListener {
                            override fun ok(position: Int) {
                                // The StudyVocabularyUpdateRes branch of update reloads the list
                                // once this request succeeds.
                                DataManager.getInstance().doStudyVocabularyUpdate(2)
                            }

                            override fun cancel() {
                                DialogManager.getInstance().cancel()
                            }
                        })
                    }
                }

                // Indexes languages directly, so a translatedLanguage outside the array's size
                // throws when the settings menu opens.
                val translation: String? = languages.let { languageList ->
                    languageList[translatedLanguage ?: 0]
                }
                translateTV?.text = translation
            }
        }
    }

    /**
     * With isLocal set, it reads the cached record for language. Otherwise it resets sort to 0 and
     * requests the server list, so the server reply always arrives under the default mode.
     */
    private fun doStudyVocabularyList(isLocal: Boolean) {
        if (isLocal) {
            DataManager.getInstance().getVocabularyRecord(language)
        } else {
            sort = 0
            DataManager.getInstance().doStudyVocabularyList(StudyVocabularyListReq(null, 0, language, ""))
        }
    }

    /**
     * Rebuilds the shown list from allList. For A, B and C with speakCorrectDay 2, 0 and 1: mode 3
     * gives B, C, A; mode 4 gives A, C, B; mode 2 gives C, B, A; mode 1 and unknown modes keep A,
     * B, C; mode 0 is random. The parameter shadows the field, hence this.sort and this.list.
     */
    internal fun setSort(sort: Int) {
        this.sort = sort
        val list = when (sort) {
            0 -> allList.shuffled()
            1 -> allList
            2 -> allList.reversed()
            3 -> allList.sortedBy { it.speakCorrectDay }
            4 -> allList.sortedByDescending { it.speakCorrectDay }
            else -> allList
        }
        // Clear and addAll keep the same list object the adapter holds, so notifyDataSetChanged
        // sees the new order.
        this.list.clear()
        this.list.addAll(list)
        adapter.notifyDataSetChanged()
        view?.findViewById<TextView>(R.id.tv_notrecord)?.visibility = if (list.size > 0) View.GONE else View.VISIBLE
    }

    /**
     * Dispatches on the runtime type of the notification. UI work is posted with runOnUiThread, so
     * it runs on the main thread whatever thread notifies.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is StudyVocabularyListRes) {
            mActivity.runOnUiThread(PracticeTextUpdateRunnable(this, arg))
        } else if (arg is StudyPracticeRecordRes) {

            // Acts only on a success status and on type 0 (spell) or 1 (speak). It shows the
            // server's count and writes it into the first item with a matching vocabularyID, which
            // also updates allList because both share the objects.
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    val correctDay = arg.result.correctDay
                    val vocabularyID = arg.result.vocabularyID
                    if (arg.result.type == 0 || arg.result.type == 1) {
                        tv_count?.text = getString(R.string.correct_days2, correctDay)

                        when (arg.result.type) {
                            0 -> {
                                list.firstOrNull { v -> v.vocabularyID == vocabularyID }?.spellCorrectDay = correctDay
                            }
                            1 -> {
                                list.firstOrNull { v -> v.vocabularyID ==vocabularyID }?.speakCorrectDay = correctDay
                            }
                        }

                        adapter.notifyDataSetChanged()
                        view?.findViewById<TextView>(R.id.tv_notrecord)?.visibility = if (list.size > 0) View.GONE else View.VISIBLE
                    }
                }
            }
        } else if (arg is VideoCaptionCollectionRes) {
            // Loading is cancelled for any reply status, before the status check.
            DialogManager.getInstance().cancelLoading()

            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    // Mode 2 adds the returned first info. Any other mode removes the first entry
                    // equal by caption, language and videoID. Returning right after removeAt keeps
                    // the loop's iterator from moving over the changed list, and it removes only
                    // one entry. An empty info array would throw at index 0.
                    if (arg.result.mode == 2) {
                        deleteList.add(arg.result.info[0])
                    } else {
                        deleteList.forEachIndexed { index, element ->
                            if (isValueEqual(element, arg.result.info[0])) {
                                deleteList.removeAt(index)
                                return@runOnUiThread
                            }
                        }
                    }
                }
            }
        } else if (arg is StudyVocabularyLanguageRes) {
            // Only a success status updates state. The preference keeps the server code, the field
            // keeps the list index, and the list is fetched again in the new translation.
            DialogManager.getInstance().cancelLoading()
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    DataManager.getInstance().sp?.translatedLanguage = arg.result.language
                    translatedLanguage = Method.reverseServerListToLanguage(arg.result.language)
                    doStudyVocabularyList(false)
                }
            }
        } else if (arg is StudyVocabularyUpdateRes) {
            // Reset progress: the rows show the server's day counts again.
            if (arg.status == 0) mActivity.runOnUiThread { doStudyVocabularyList(false) }
        } else if (arg is ExceptionLogRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread {

                    errorString = arg.result.errorReason
                }
            }
        } else if (arg is LocalData) {
            // A local load clears both lists and fills them only if the status is 0 and the first
            // entry has a non-empty vocabulary. For example, a first entry with empty text leaves
            // nothing shown even if later entries have text. setSort(0) then shuffles the words
            // and updates the empty-state view.
            if (arg.res is StudyVocabularyListRes) {
                mActivity.runOnUiThread {
                    val userInfo = DataManager.getInstance().sp
                    // 3 is the fallback mode passed when no caption mode is stored.
                    val webCaptionMode = userInfo?.getVideoCaptionMode("zh-tw", 3)
                    isChineseSimple = (language == 1 &&
                            (webCaptionMode == YouTubeActivity.CaptionMode.Simple.ordinal || webCaptionMode == YouTubeActivity.CaptionMode.SimpleBilingual.ordinal))
                    list.clear()
                    allList.clear()
                    val res = arg.res as StudyVocabularyListRes
                    val data = res.result
                    val itemCount = data?.list?.getOrNull(0)?.vocabulary?.isNotEmpty() ?: false
                    if (res.status == 0 && itemCount) {
                        list.addAll(data!!.list)
                        allList.addAll(data.list)
                    }
                    setSort(0)
                }
            }
        }
    }

    /**
     * The adapter is created only once, so later calls rebind the same adapter and list. The spell
     * handler is attached on every call.
     */
    private fun initList() {
        if (!::adapter.isInitialized) {
            adapter = PracticeTextAdapter(mActivity, list)
        }
        view?.findViewById<ListView>(R.id.listView)?.adapter = adapter
        adapter.setPracticeSpellAdapterListener(PracticeTextSpellHandler(this))
    }

    /**
     * Type 0 is spelling and 1 is speaking. The result is sent as 1 for correct and 2 for wrong.
     * The count shown is the item's current local value, and the StudyPracticeRecordRes reply
     * later overwrites it. A correct answer sets the status to 3. A wrong answer raises it to 2
     * only if it is lower, so 0 becomes 2 while 3 stays 3.
     */
    internal fun recordCorrectDay(type: Int, isCorrect: Boolean) {
        val item = list[speechPosition]
        val resultCode = if (isCorrect) 1 else 2
        DataManager.getInstance().doStudyPracticeRecord(StudyPracticeRecordReq(item.vocabularyID, type, resultCode))
        val correctDay = if (type == 0) item.spellCorrectDay else item.speakCorrectDay
        tv_count?.text = getString(R.string.correct_days2, correctDay)

        if (type == 0) {
            if (isCorrect) {
                item.textPracticeStatus = 3
            } else {
                if (item.textPracticeStatus < 2)
                    item.textPracticeStatus = 2
            }
        } else if (type == 1) {
            if (isCorrect) {
                item.textSpeakPracticeStatus = 3
            } else {
                if (item.textSpeakPracticeStatus < 2)
                    item.textSpeakPracticeStatus = 2
            }
        }
    }

    /**
     * When no manager exists or isReset is set, a new one is built. The text is spoken only inside
     * initSuccess, once the engine is ready. Otherwise the existing manager stops current speech
     * and speaks at once.
     */
    fun speakText(language: String, text: String, rate: Float = 0.8F, isReset: Boolean = false, isCheck: Boolean = false) {
        if (!::ttsManager.isInitialized || isReset) {
            if (::ttsManager.isInitialized) ttsManager.releaseSpeaker()
            ttsManager = TextToSpeechManager(mActivity, object : TextToSpeechManager.SpeakerListener {
                override fun initSuccess() {
                    ttsManager.setSpeechRate(rate)
                    ttsManager.setLanguage(language)
                    // 4: the voice data for this language is not installed
                    if (ttsManager.speakText(text) == 4 && !isCheck) {

                        (mActivity as? MainActivity)?.installTtsLanguage(language)
                    }
                }
            })
        } else {
            ttsManager.stopSpeaking()
            ttsManager.setSpeechRate(rate)
            ttsManager.setLanguage(language)
            val result = ttsManager.speakText(text)
            // Either failure rebuilds the manager with empty text. Because that call has isReset
            // set, it takes the first branch, so the recursion goes only one level. For code 4,
            // isCheck keeps the rebuilt manager from prompting the install a second time.
            if (result == 4) {
                (mActivity as? MainActivity)?.installTtsLanguage(language)
                speakText(language, "", 1F, true, true)
            } else if (result != 0) {
                speakText(language, "", 1F, true)
            }
        }
    }

    /**
     * Walks right from position, skipping indexes that are keys in symbolIndexMap or hold blank
     * characters, and passes the first other index to completion. For "a b" with an empty map,
     * starting at 1 yields 2. Past the end of text only map keys are skipped, so the walk ends
     * after the largest key.
     */
    internal fun getNextFocusEditTextID(position: Int, symbolIndexMap: SortedMap<Int, String>, text: String,
                                        completion: ((position: Int) -> Unit)) {
        val is2AnswerPosition = symbolIndexMap.containsKey(position)
        val isSpaceIndex = (position < text.length) && text[position].toString().isBlank()
        if (!is2AnswerPosition && !isSpaceIndex) {
            completion(position)
        } else {
            getNextFocusEditTextID(position + 1, symbolIndexMap, text, completion)
        }
    }

    /**
     * Walks left with the same skip rules. The blank test is skipped at 0 and below, so a map key
     * at 0 can yield -1. A positive position must be inside text, or text[position] throws.
     */
    internal fun getLastFocusEditTextID(position: Int, symbolIndexMap: SortedMap<Int, String>, text: String,
                                        completion: ((position: Int) -> Unit)) {
        val is2AnswerPosition = symbolIndexMap.containsKey(position)
        val isSpaceIndex = (position > 0) && text[position].toString().isBlank()
        if (!is2AnswerPosition && !isSpaceIndex) {
            completion(position)
        } else {
            getLastFocusEditTextID(position - 1, symbolIndexMap, text, completion)
        }
    }

    /**
     * The recognizer is built once per activity creation. Its callbacks write into the dialog
     * views bound by the latest showRecordDialog.
     */
    private fun initRecognizer() {
        recognizer = SpeechRecognizerManager(mActivity, object : SpeechRecognizerManager.SpeechRecognizerListener {
            override fun onReadyForSpeech() {
                img_record?.alphaAnimation(true)
                // The comparer is reset as listening starts, so indexes from an earlier attempt do
                // not carry over. compareManager must be initialized by then, because it is
                // lateinit.
                compareManager.resetCorrectIndexList()
            }

            override fun onEndOfSpeech() {
                img_record?.setImageResource(R.drawable.record2)
                img_record?.alphaAnimation(false)
                isRecording = false
            }

            override fun onError() {
                img_record?.setImageResource(R.drawable.record2)
                if (isAdded) {
                    tv_recording?.text = getString(R.string.try_again)
                }
                img_record?.alphaAnimation(false)
                isRecording = false
            }

            override fun onResults(answer: String) {
                // Only the displayed answer is converted. The comparison receives the raw answer
                // along with both the vocabulary and its simplified form.
                tv_result?.text = if (isChineseSimple) ZhConverterUtil.toSimple(answer) else answer
                val answerEn = list[speechPosition].vocabulary
                val answerZh = ZhConverterUtil.toSimple(answerEn)
                val wordResult = compareManager.getWordResult(mActivity, isChineseSimple, answer, answerEn, answerZh)
                val result = wordResult.first
                val rate = wordResult.second
                // getString needs an attached fragment, so the result display and recording are
                // skipped after detach. The list lookup above still runs.
                if (isAdded) {
                    val answerSpan = SpannableString(getString(R.string.answer))
                    val blackColor = ForegroundColorSpan(Color.parseColor("#000000"))
                    answerSpan.setSpan(blackColor, 0, answerSpan.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    result.insert(0, answerSpan)
                    tv_correct_result?.text = result
                    tv_rate?.text = StringBuilder().append(rate).append(" %")

                    setRecordView(false)
                    img_record?.setImageResource(R.drawable.record2)
                    img_record?.alphaAnimation(false)
                    img_record?.visibility = View.GONE
                    tv_recording?.visibility = View.GONE
                    // Only a rate of exactly 100 counts as correct. For example, 99 is recorded as
                    // wrong for the speak type.
                    recordCorrectDay(1, rate == 100)
                }
            }
        })
    }

    /**
     * Opens the speech dialog for list[speechPosition] and rebinds the view fields to it.
     * Recording starts immediately, so isRecording is true on open. Dismissing the dialog stops
     * the recognizer if it is still listening.
     */
    internal fun showRecordDialog() {
        DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_practice_speech)?.apply {
            findViewById<TextView>(R.id.tv_title)?.text = getString(R.string.practice_speech)
            findViewById<TextView>(R.id.tv_topic)?.text = list[speechPosition].translated
            tv_correct_result = findViewById<TextView>(R.id.tv_correct_result)
            tv_result = findViewById<TextView>(R.id.tv_result)
            tv_count = findViewById<TextView>(R.id.tv_count)
            tv_recording = findViewById<TextView>(R.id.tv_recording)
            tv_rate = findViewById<TextView>(R.id.tv_rate)
            img_record = findViewById<ImageView>(R.id.img_record)
            img_speaker = findViewById<ImageView>(R.id.img_speaker)
            img_collection = findViewById<ImageView>(R.id.img_collection)

            setRecordView(true)
            // The icon reflects whether this word's caption is already in deleteList.
            val collectionRes = if (deleteList.isContainValue(getInfo(speechPosition))) R.drawable.voc_collection_before
            else R.drawable.voc_collection
            img_collection?.setImageResource(collectionRes)

            recognizer.start(languageCode)
            isRecording = true

            img_record?.setOnClickListener {
                if (!isRecording) {
                    img_record?.setImageResource(R.drawable.record_stop2)
                    recognizer.start(languageCode)
                    isRecording = true

                } else {
                    img_record?.setImageResource(R.drawable.record2)
                    recognizer.stop()
                    isRecording = false
                }
            }

            img_speaker?.setOnClickListener {
                // A stored rate of 0, or no preferences at all, falls back to 0.1.
                val speakRate = if (DataManager.getInstance().sp?.speakRate == 0F) 0.1F else DataManager.getInstance().sp?.speakRate
                speakText(languageCode, list[speechPosition].vocabulary, speakRate ?: 0.1F)
            }

            img_collection?.setOnClickListener {
                val vocabularyID = list[speechPosition].vocabularyID
                val videoID = list[speechPosition].videoID
                val caption = list[speechPosition].vocabulary
                val language = list[speechPosition].language
                val info = Info(vocabularyID, videoID, caption, language)
                // 1 removes the collected caption, 2 collects it
                val res = if (deleteList.isContainValue(info)) 1 else 2
                DialogManager.getInstance().showLoading(mActivity)
                DataManager.getInstance().doVideoCaptionCollection(VideoCaptionCollectionReq(arrayOf(info), res))

                // The icon flips right away, before the server replies, while deleteList still
                // holds the old state.
                val collection = if (deleteList.isContainValue(info)) R.drawable.voc_collection
                else R.drawable.voc_collection_before
                img_collection?.setImageResource(collection)
            }

            DialogManager.getInstance().dialog?.setOnDismissListener {
                if (isRecording) {
                    recognizer.stop()
                    isRecording = false
                }
            }

        }
    }

    /**
     * With isRecord true, result, answer and rate turn INVISIBLE and keep their space, while
     * count, speaker and collection turn GONE. false shows all six.
     */
    private fun setRecordView(isRecord: Boolean) {
        tv_result?.visibility = if (isRecord) View.INVISIBLE else View.VISIBLE
        tv_correct_result?.visibility = if (isRecord) View.INVISIBLE else View.VISIBLE
        tv_rate?.visibility = if (!isRecord) View.VISIBLE else View.INVISIBLE
        tv_count?.visibility = if (isRecord) View.GONE else View.VISIBLE
        img_speaker?.visibility = if (isRecord) View.GONE else View.VISIBLE
        img_collection?.visibility = if (!isRecord) View.VISIBLE else View.GONE
    }

    /**
     * A position outside list yields an Info with empty strings and language 1 instead of
     * throwing.
     */
    internal fun getInfo(position: Int): Info {
        val item = list.getOrNull(position)
        val vocabularyID = item?.vocabularyID ?: ""
        val videoID = item?.videoID ?: ""
        val caption = item?.vocabulary ?: ""
        val language = item?.language ?: 1
        return Info(vocabularyID, videoID, caption, language)
    }

    /**
     * The JvmName avoids a JVM signature clash with the extension below, which compiles to the
     * same name and parameters.
     */
    @JvmName("isContainValueOf") internal fun isContainValue(list: ArrayList<Info>, info: Info) = list.isContainValue(info)

    /**
     * Linear scan that stops at the first entry equal under isValueEqual.
     */
    internal fun ArrayList<Info>.isContainValue(info: Info): Boolean {
        this.forEach {
            if (isValueEqual(it, info)) {
                return true
            }
        }
        return false
    }

    /**
     * vocabularyID is ignored, so two entries that differ only in it count as the same caption.
     */
    private fun isValueEqual(param: Info, param2: Info): Boolean {
        return param.caption == param2.caption &&
                param.language == param2.language &&
                param.videoID == param2.videoID
    }
}
