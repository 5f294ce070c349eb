/*
 * Lists the user's saved vocabulary and runs a listen-and-speak practice dialog for one chosen
 * entry. After the activity is created, the fragment reads the language settings, attaches the
 * adapter to the list view and builds the speech recognizer. It then asks DataManager for the
 * local vocabulary record and afterwards for the remote list. All results arrive through update(),
 * which moves work onto the UI thread, fills allList and list and re-sorts. showRecordDialog binds
 * the dialog's views to the nullable fields, and onResults scores the spoken answer and reports it
 * through recordCorrectDay. speechPosition must index a valid entry of list before the dialog
 * opens or a result arrives, because both index list directly.
 */
package lab.italkutalk.fragment.video.study

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.adapter.PracticeVoiceAdapter
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.exception.ExceptionLogRes
import lab.italkutalk.data.study.StudyPracticeRecordReq
import lab.italkutalk.data.study.StudyPracticeRecordRes
import lab.italkutalk.data.study.StudyVocabularyLanguageRes
import lab.italkutalk.data.study.StudyVocabularyListReq
import lab.italkutalk.data.study.StudyVocabularyListRes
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
import java.util.Observable
import java.util.SortedMap

class PracticeVoiceFragment : ObserverFragment() {

    /**
     * Built once with the same list instance, so list is only ever cleared and refilled in place
     * so the adapter keeps showing current data.
     */
    lateinit var adapter: PracticeVoiceAdapter
    lateinit var ttsManager: TextToSpeechManager
    private lateinit var recognizer: SpeechRecognizerManager
    /**
     * Display order of the entries; setSort rebuilds it from allList each time.
     */
    val list: ArrayList<StudyVocabularyListRes.List> = ArrayList()
    /**
     * Entries in the order the last local load supplied them; setSort reads this as its source.
     */
    val allList: ArrayList<StudyVocabularyListRes.List> = ArrayList()
    var language = 2
    var languageCode = "en"
    var translatedLanguage = 0
    /**
     * The JvmName keeps the generated setter from clashing on the JVM with the explicit
     * setSort(Int) function below.
     */
    @set:JvmName("sortValue") var sort = 0
    private var isRecording = false
    /**
     * -1 means no entry chosen yet; list[-1] would throw, so it must be set before any method that
     * indexes list with it.
     */
    var speechPosition = -1
    var isChineseSimple = false
    var errorString = ""
    /**
     * Holds the Info of each entry whose mode 2 collection request the server confirmed;
     * isContainValue against it picks the collection icon and the next request mode.
     */
    val deleteList: ArrayList<Info> = ArrayList()
    val languages: ArrayList<String> = ArrayList()
    /**
     * These dialog views stay null until showRecordDialog binds them, so the recognizer and
     * response callbacks only touch them through safe calls.
     */
    var tv_count: TextView? = null

    private var img_speaker: ImageView? = null
    private var img_collection: ImageView? = null
    private var tv_result: TextView? = null
    private var tv_correct_result: TextView? = null
    private var tv_rate: TextView? = null
    private var tv_recording: TextView? = null
    private var img_record: ImageView? = null
    /**
     * Used in onReadyForSpeech and onResults but never assigned here, so it must be set before
     * recognition starts.
     */
    lateinit var compareManager: StringCompareManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        languages.addAll(resources.getStringArray(R.array.translation_list))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.listview, container, false)
    }

    /**
     * Order matters: initList creates the adapter that setSort and the responses rely on, and
     * initRecognizer must run before showRecordDialog starts recognition. Because list is a field,
     * it may already hold entries when the view is recreated, which the tv_notrecord check
     * reflects.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.language =
            DataManager.getInstance().sp?.learningLanguage ?: 2
        this.languageCode = Method.getTranslationISO(Method.reverseServerListToLanguage(this.language))
        this.translatedLanguage = Method.reverseServerListToLanguage(
            DataManager.getInstance().sp?.translatedLanguage ?: 2
        )
        initList()
        initRecognizer()
        requireView().findViewById<TextView>(R.id.tv_notrecord)?.visibility =
            if (list.size > 0) View.GONE else View.VISIBLE
        setActionBar()
        // The local record is requested first and the remote list second.
        doStudyVocabularyList(true)
        doStudyVocabularyList(false)
    }

    override fun onDestroy() {
        if (::ttsManager.isInitialized) {
            ttsManager.releaseSpeaker()
        }

        super.onDestroy()
    }

    /**
     * Each response type is handled separately; status 0 marks success, and any other status is
     * ignored.
     */
    override fun update(observable: Observable?, arg: Any?) {
        when (arg) {
            is StudyVocabularyListRes -> mActivity.runOnUiThread(UpdateRunnable(this, arg))
            is StudyPracticeRecordRes -> {
                if (arg.status == 0) {
                    mActivity.runOnUiThread {
                        val correctDay = arg.result.correctDay
                        val vocabularyID = arg.result.vocabularyID
                        // Only type 2 (spelling) and type 3 (speaking) replies change anything;
                        // the server's correctDay replaces the provisional count that
                        // recordCorrectDay showed.
                        if (arg.result.type == 2 || arg.result.type == 3) {
                            tv_count?.text = getString(R.string.correct_days2, correctDay)
                            when (arg.result.type) {
                                2 -> {
                                    list.firstOrNull { it.vocabularyID == vocabularyID }?.voiceSpellCorrectDay =
                                        correctDay
                                }
                                3 -> {
                                    list.firstOrNull { it.vocabularyID == vocabularyID }?.voiceSpeakCorrectDay =
                                        correctDay
                                }
                            }
                            adapter.notifyDataSetChanged()
                            requireView().findViewById<TextView>(R.id.tv_notrecord)?.visibility =
                                if (list.size > 0) View.GONE else View.VISIBLE
                        }
                    }
                }
            }
            is VideoCaptionCollectionRes -> {
                // The loading dialog is closed whatever the status, even when a failed reply
                // leaves deleteList unchanged.
                DialogManager.getInstance().cancelLoading()
                if (arg.status == 0) {
                    mActivity.runOnUiThread {
                        // Mode 2 records the entry; any other mode removes the first entry with
                        // matching caption, language and videoID.
                        if (arg.result.mode == 2) {
                            deleteList.add(arg.result.info[0])
                        } else {
                            for ((index, info) in deleteList.withIndex()) {
                                if (isValueEqual(info, arg.result.info[0])) {
                                    deleteList.removeAt(index)
                                    // Leaving right after removeAt stops the loop from advancing
                                    // over the shortened list.
                                    return@runOnUiThread
                                }
                            }
                        }
                    }
                }
            }
            is StudyVocabularyLanguageRes -> {
                DialogManager.getInstance().cancelLoading()
                if (arg.status == 0) {
                    mActivity.runOnUiThread {
                        // Stores the new translated language and fetches the remote list again
                        // with it.
                        DataManager.getInstance().sp?.translatedLanguage = arg.result.language
                        this.translatedLanguage = Method.reverseServerListToLanguage(arg.result.language)
                        doStudyVocabularyList(false)
                    }
                }
            }
            is ExceptionLogRes -> {
                if (arg.status == 0) {
                    mActivity.runOnUiThread {
                        this.errorString = arg.result.errorReason
                    }
                }
            }
            is LocalData -> {
                when (arg.res) {
                    is StudyVocabularyListRes -> {
                        mActivity.runOnUiThread {
                            val res = arg.res as StudyVocabularyListRes
                            // Simplified display applies only when the learning language is 1 and
                            // the saved "zh-tw" caption mode, with default 3, is Simple or
                            // SimpleBilingual.
                            val captionMode = DataManager.getInstance().sp?.getVideoCaptionMode("zh-tw", 3)
                            val isChineseCaption = captionMode == YouTubeActivity.CaptionMode.Simple.ordinal || captionMode == YouTubeActivity.CaptionMode.SimpleBilingual.ordinal
                            this.isChineseSimple = this.language == 1 && isChineseCaption
                            this.list.clear()
                            this.allList.clear()
                            if (res.status == 0 && res.result != null) {
                                // Entries are kept only when the first one has a non-empty
                                // vocabulary; otherwise both lists stay empty and the empty-state
                                // text shows.
                                if (!res.result.list.getOrNull(0)?.vocabulary.isNullOrEmpty()) {
                                    list.addAll(res.result.list)
                                    allList.addAll(res.result.list)
                                }
                            }
                            // Sort 0 shuffles, so each local load shows a fresh random order.
                            setSort(0)
                        }
                    }
                }
            }
        }
    }

    private fun setActionBar() {
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar)?.setTitle(getString(R.string.title_practice_voice))
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar)?.setImage(
            3,
            R.drawable.light
        )?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_practice_hint)
                    ?.findViewById<ImageView>(R.id.img_close)
                    ?.setOnClickListener(View.OnClickListener { DialogManager.getInstance().dialog?.dismiss() })
            }
        })
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar)?.setImage(
            2,
            R.drawable.sort
        )?.setOnClickListener {
            // Step through the available sort orders
            setSort((sort + 1) % 5)
        }
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar)?.setImage(
            1,
            R.drawable.setting
        )?.setOnClickListener(SetActionBarClickListener(this))
    }

    /**
     * true reads the stored record for the learning language; false requests the remote list,
     * which reaches update() as a StudyVocabularyListRes.
     */
    private fun doStudyVocabularyList(isLocal: Boolean) {
        if (isLocal) {
            DataManager.getInstance().getVocabularyRecord(this.language)
        } else {
            // Resets the sort cycle to 0 without re-sorting list; list changes only when a
            // response arrives.
            this.sort = 0
            DataManager.getInstance().doStudyVocabularyList(
                StudyVocabularyListReq(
                    null,
                    0,
                    this.language,
                    ""
                )
            )
        }
    }

    /**
     * 0 makes a new random order on every call, 1 keeps load order, 2 reverses it, and 3 and 4
     * sort by voiceSpeakPracticeStatus ascending or descending (stable, so ties keep load order).
     * Any other value shows load order but is still stored in sort.
     */
    fun setSort(sort: Int) {
        this.sort = sort
        val tmpList = when (this.sort) {
            0 -> this.allList.shuffled()
            1 -> this.allList
            2 -> this.allList.reversed()
            3 -> this.allList.sortedBy { it.voiceSpeakPracticeStatus }
            4 -> this.allList.sortedByDescending { it.voiceSpeakPracticeStatus }
            else -> this.allList
        }
        this.list.clear()
        this.list.addAll(tmpList)
        this.adapter.notifyDataSetChanged()
        requireView().findViewById<TextView>(R.id.tv_notrecord)?.visibility =
            if (list.size > 0) View.GONE else View.VISIBLE
    }

    private fun initList() {
        // Reuses the adapter across view recreation so it stays bound to the same list.
        if (!::adapter.isInitialized) {
            this.adapter = PracticeVoiceAdapter(this.mActivity, this.list)
        }

        requireView().findViewById<ListView>(R.id.listView)?.adapter = this.adapter
        this.adapter.setPracticeSpeechAdapterListener(InitListHandler(this))
    }

    /**
     * type 2 means spelling and type 3 speaking; action 1 reports correct and 2 wrong. The shown
     * day count is the stored one until the server's StudyPracticeRecordRes replaces it.
     */
    fun recordCorrectDay(type: Int, isCorrect: Boolean) {
        val infoTmp = list[speechPosition]
        val actionTmp = if (isCorrect) {
            1
        } else {
            2
        }
        DataManager.getInstance().doStudyPracticeRecord(
            StudyPracticeRecordReq(
                infoTmp.vocabularyID,
                type,
                actionTmp
            )
        )

        // Any type other than 2 shows the speaking day count.
        val day = if (type == 2) {
            infoTmp.voiceSpellCorrectDay
        } else {
            infoTmp.voiceSpeakCorrectDay
        }

        tv_count?.text = getString(R.string.correct_days2, day)
        // A correct answer sets status 3; a wrong one only raises it to 2. For example, status 0
        // becomes 2, but an entry already at 3 stays at 3. Other types send the request without
        // touching either status.
        if (type == 2) {
            if (isCorrect) {
                infoTmp.voicePracticeStatus = 3
            } else {
                if (infoTmp.voicePracticeStatus < 2) {
                    infoTmp.voicePracticeStatus = 2
                }
            }
        } else if (type == 3) {
            if (isCorrect) {
                infoTmp.voiceSpeakPracticeStatus = 3
            } else {
                if (infoTmp.voiceSpeakPracticeStatus < 2) {
                    infoTmp.voiceSpeakPracticeStatus = 2
                }
            }
        }
    }

    /**
     * Reuses the existing engine unless isReset is set; otherwise it releases any old engine and
     * builds a new one that speaks once initialization succeeds.
     */
    fun speakText(language: String, text: String, rate: Float = 0.8f, isReset: Boolean = false, isCheck: Boolean = false) {
        if (::ttsManager.isInitialized && !isReset) {
            ttsManager.stopSpeaking()
            ttsManager.setSpeechRate(rate)
            ttsManager.setLanguage(language)
            val status = ttsManager.speakText(text)
            // Status 4 asks MainActivity to install the language, then rebuilds the engine with
            // empty text and isCheck set so that initialization does not prompt a second time. Any
            // other non-zero status rebuilds it with empty text at rate 1.
            if (status == 4) {
                (mActivity as? MainActivity)?.installTtsLanguage(language)
                speakText(language, "", 1f, true, true)
            } else if (status != 0) {
                speakText(language, "", 1f, true)
            }
        } else {
            if (::ttsManager.isInitialized) ttsManager.releaseSpeaker()
            this.ttsManager =
                TextToSpeechManager(this.mActivity, object : TextToSpeechManager.SpeakerListener {
                    override fun initSuccess() {
                        ttsManager.setSpeechRate(rate)
                        ttsManager.setLanguage(language)
                        val status = ttsManager.speakText(text)
                        if (status == 4 && !isCheck) {
                            (mActivity as? MainActivity)?.installTtsLanguage(language)
                        }
                    }
                })
        }
    }

    /**
     * Out-of-range positions, including -1, yield an Info with empty strings and language 1 rather
     * than throwing.
     */
    fun getInfo(position: Int): Info {
        val vocabularyID = list.getOrNull(position)?.vocabularyID ?: ""
        val videoID = list.getOrNull(position)?.videoID ?: ""
        val vocabulary = list.getOrNull(position)?.vocabulary ?: ""
        val language = list.getOrNull(position)?.language ?: 1
        return Info(vocabularyID, videoID, vocabulary, language)
    }

    fun isContainValue(list: ArrayList<Info>, info: Info): Boolean {
        for (tmp in list) {
            if (isValueEqual(tmp, info)) {
                return true
            }
        }
        return false
    }

    /**
     * Compares caption, language and videoID only.
     */
    private fun isValueEqual(param: Info, param2: Info): Boolean {
        return param.caption == param2.caption && param.language == param2.language && param.videoID == param2.videoID
    }

    /**
     * Steps forward recursively past indexes that are keys of symbolIndexMap or blank characters
     * of pureText. Indexes at or past the end of pureText are returned unless they are symbol
     * keys. Example: pureText "a b", empty map, index 1 is a space, so it moves to 2 and calls
     * completion(2).
     */
    fun getNextFocusEditTextID(index: Int, symbolIndexMap: SortedMap<Int, String>, pureText: String, completion: (Int) -> Unit) {
        if (!symbolIndexMap.containsKey(index) && !(index < pureText.length && pureText[index].toString().isBlank())) {
            completion(index)
        } else {
            getNextFocusEditTextID(index + 1, symbolIndexMap, pureText, completion)
        }
    }

    /**
     * Steps backward the same way, but a blank at index 0 is not skipped. Example: "a b", index 1
     * is a space, so completion(0). If index 0 is a symbol key, it goes on to -1 and calls
     * completion(-1).
     */
    fun getLastFocusEditTextID(index: Int, symbolIndexMap: SortedMap<Int, String>, pureText: String, completion: (Int) -> Unit) {
        if (!symbolIndexMap.containsKey(index) && !(index > 0 && pureText[index].toString().isBlank())) {
            completion(index)
        } else {
            getLastFocusEditTextID(index - 1, symbolIndexMap, pureText, completion)
        }
    }

    private fun initRecognizer() {
        recognizer = SpeechRecognizerManager(mActivity, object : SpeechRecognizerManager.SpeechRecognizerListener {
            override fun onReadyForSpeech() {
                alphaAnimation(img_record, true)
                // Clears earlier matches so each attempt is scored afresh.
                compareManager.resetCorrectIndexList()
            }

            override fun onEndOfSpeech() {
                img_record?.setImageResource(R.drawable.record2)
                alphaAnimation(img_record, false)
                isRecording = false
            }

            override fun onError() {
                img_record?.setImageResource(R.drawable.record2)
                if (this@PracticeVoiceFragment.isAdded) {
                    tv_recording?.text = getString(R.string.try_again)
                }
                alphaAnimation(img_record, false)
                isRecording = false
            }

            override fun onResults(answer: String) {
                // Shows the raw answer, converted to simplified characters in simplified mode; the
                // comparison itself receives the raw answer plus both forms of the sentence.
                tv_result?.text = if (isChineseSimple) ZhConverterUtil.toSimple(answer) else answer
                val sentence = list[speechPosition].vocabulary
                val sentenceTmp = ZhConverterUtil.toSimple(sentence)
                // The pair holds the styled comparison text and a percentage.
                val stringCompareResult = compareManager.getWordResult(mActivity, isChineseSimple, answer, sentence, sentenceTmp)
                val string = stringCompareResult.first
                val correct = stringCompareResult.second
                // The result is shown only while the fragment has a context, so a late result
                // after detaching neither updates the views nor records a score.
                context?.let {
                    val titleAnswer = SpannableString(getString(R.string.answer))
                    val color = ForegroundColorSpan(Color.parseColor("#000000"))
                    titleAnswer.setSpan(color, 0, titleAnswer.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    string.insert(0, titleAnswer)
                    tv_correct_result?.text = string
                    tv_rate?.text = "$correct %"

                    setRecordView(false)
                    img_record?.setImageResource(R.drawable.record2)
                    img_record?.let { record -> alphaAnimation(record, false) }
                    img_record?.visibility = View.GONE
                    tv_recording?.visibility = View.GONE
                    // Only an exact 100 counts as correct; 99 is reported as wrong.
                    recordCorrectDay(3, correct == 100)
                }
            }
        })
    }

    /**
     * Rebinds every dialog field to the newly shown dialog, so earlier dialogs' views are no
     * longer updated. Recognition starts as soon as the dialog opens.
     */
    fun showRecordDialog() {
        val view = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_practice_speech)
        view?.let {
            val tvTitle: TextView = it.findViewById(R.id.tv_title)
            val tvTopic: TextView = it.findViewById(R.id.tv_topic)
            tv_correct_result = it.findViewById(R.id.tv_correct_result)
            tv_result = it.findViewById(R.id.tv_result)
            tv_count = it.findViewById(R.id.tv_count)
            tv_recording = it.findViewById(R.id.tv_recording)
            tv_rate = it.findViewById(R.id.tv_rate)

            img_record = it.findViewById(R.id.img_record)
            img_speaker = it.findViewById(R.id.img_speaker)
            img_collection = it.findViewById(R.id.img_favorite)

            tvTitle.text = getString(R.string.practice_listen_read)
            tvTopic.visibility = View.INVISIBLE
            setRecordView(true)

            val res = if (!isContainValue(deleteList, getInfo(speechPosition))) {
                R.drawable.voc_collection
            } else {
                R.drawable.voc_collection_before
            }
            img_collection?.setImageResource(res)

            recognizer.start(languageCode)
            isRecording = true

            // Toggles recording; isRecording also reaches false through the recognizer's end and
            // error callbacks.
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
                // Uses the stored speech rate; a missing or zero rate becomes 0.1.
                var rate = DataManager.getInstance().sp?.speakRate ?: 0.1f
                if (rate == 0.0f) {
                    rate = 0.1f
                }
                speakText(languageCode, list[speechPosition].vocabulary, rate, false)
            }

            img_collection?.setOnClickListener {
                val vocabularyID = list[speechPosition].vocabularyID
                val videoID = list[speechPosition].videoID
                val vocabulary = list[speechPosition].vocabulary
                val language = list[speechPosition].language
                val info = Info(vocabularyID, videoID, vocabulary, language)
                // Mode 2 is sent for an entry not in deleteList and mode 1 for one that is;
                // deleteList changes only when the server replies.
                val mode = if (!isContainValue(deleteList, info)) {
                    2
                } else {
                    1
                }
                val req = VideoCaptionCollectionReq(arrayOf(info), mode)
                DialogManager.getInstance().showLoading(mActivity)
                DataManager.getInstance().doVideoCaptionCollection(req)

                // Shows the opposite of the icon chosen when the dialog opened, flipping it before
                // the reply arrives.
                val tmpRes = if (isContainValue(deleteList, info)) {
                    R.drawable.voc_collection
                } else {
                    R.drawable.voc_collection_before
                }
                img_collection?.setImageResource(tmpRes)
            }

            // Stops a recognition still running so it does not outlive the dialog.
            DialogManager.getInstance().dialog?.setOnDismissListener {
                if (isRecording) {
                    recognizer.stop()
                    isRecording = false
                }
            }
        }
    }

    /**
     * true hides the result texts while they keep their space (INVISIBLE), and removes the count,
     * speaker and collection views (GONE).
     */
    private fun setRecordView(isRecording: Boolean) {
        tv_result?.visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
        tv_correct_result?.visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
        tv_rate?.visibility = if (isRecording) View.INVISIBLE else View.VISIBLE
        tv_count?.visibility = if (isRecording) View.GONE else View.VISIBLE
        img_speaker?.visibility = if (isRecording) View.GONE else View.VISIBLE
        img_collection?.visibility = if (isRecording) View.GONE else View.VISIBLE
    }
}
