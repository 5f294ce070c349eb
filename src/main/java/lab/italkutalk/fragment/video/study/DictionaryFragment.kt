/*
 * Drives a screen where the user enters text, picks source and target languages, hears or copies
 * the text and its result, browses related sample sentences cued in a chromeless YouTube player,
 * and marks captions or sentences as collected. User actions go out through DataManager requests.
 * Their results come back as typed objects in update, which applies them on the UI thread to the
 * shared fields (language indexes and codes, the two sentence lists, videoPosition, collectionMap)
 * and to the views. onCreate must fill languagesTotal before onActivityCreated indexes it. The
 * player exists only after onInitializationSuccess, and onStop sends any pending collection change
 * through setCollection.
 */
package lab.italkutalk.fragment.video.study

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group

import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment

import java.util.Locale
import java.util.Observable

import kotlin.jvm.internal.Ref

import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.adapter.LanguageFilterAdapter
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.exception.ExceptionLogRes
import lab.italkutalk.data.study.StudyCollectionCheckRes
import lab.italkutalk.data.study.StudyRelateSentenceRes
import lab.italkutalk.data.study.StudyVocabularyLanguageRes
import lab.italkutalk.data.study.StudyVocabularyTranslatedLanguageRes
import lab.italkutalk.data.video.Info
import lab.italkutalk.data.video.VideoCaptionCollectionReq
import lab.italkutalk.data.video.VideoCaptionCollectionRes
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.manager.TextToSpeechManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.ZhConverterUtil

/**
 * Serves as its own YouTube initialization, playback and fullscreen listener, so the player
 * callbacks below all land on this fragment. Results from the server arrive through the
 * ObserverFragment update override.
 */
class DictionaryFragment : ObserverFragment(), YouTubePlayer.OnInitializedListener,
    YouTubePlayer.PlaybackEventListener,
    YouTubePlayer.OnFullscreenListener {

    /**
     * Assigned in onCreate, so copyText must not run before onCreate.
     */
    private lateinit var cbMgr: ClipboardManager
    private var fullScreen = false

    /**
     * Created lazily by speakText, which checks isInitialized before touching it.
     */
    lateinit var ttsManager: TextToSpeechManager

    /**
     * Stays null until onInitializationSuccess. setSample reaches it only through exist(), which
     * probes whether it can still be used.
     */
    var player: YouTubePlayer? = null

    /**
     * Filled from R.array.translation_list in onCreate. Its positions act as the language indexes
     * held in sourceLanguage and translatedLanguage, the spinner selection and the grid position,
     * so every index stored in those must be within its size.
     */
    private val languagesTotal = ArrayList<String>()
    private var sourceLanguage = 0
    /**
     * When this index is 1, captions and sample text are passed through
     * ZhConverterUtil.toTraditional before being compared or sent.
     */
    var translatedLanguage = 0
    /**
     * Passed as isCaptionCollection to setCollection in onStop, together with
     * lastSearchDialogSave.
     */
    var isCaptionCollectionDialogSave = false

    /**
     * Stays "en" until onActivityCreated derives it from sourceLanguage. It is the speech language
     * for the input text, and it is compared with outputLanguageCode in setTranslation.
     */
    var inputLanguageCode = "en"

    /**
     * When it equals inputLanguageCode, setTranslation shows the sentence itself instead of
     * starting a translation thread.
     */
    var outputLanguageCode = "en"

    /**
     * Maps a caption to its vocabularyID. A VideoCaptionCollectionRes in update adds or removes
     * entries.
     */
    val collectionMap: MutableMap<String, String> = mutableMapOf()
    /**
     * list followed by youglishList forms one sequence indexed by videoPosition. For example, with
     * 3 items in list and 2 in youglishList, videoPosition 4 selects youglishList[1] and the label
     * shows "5/5".
     */
    val list = ArrayList<StudyRelateSentenceRes.ServerList>()
    val youglishList = ArrayList<StudyRelateSentenceRes.YouglishList>()
    /**
     * Highlighted inside each sample sentence by colorKeyword when setSample runs.
     */
    var keyword = ""
    /**
     * Holds the last errorReason from a successful ExceptionLogRes. An exception whose toString
     * equals it is not sent to doExceptionLog again.
     */
    private var errorString = ""
    /**
     * Sent as the Info ID by setCollection when a collected vocabulary is being removed (mode 2).
     */
    var vocabularyID = ""
    var videoPosition = 0
    /**
     * While true, update drops a VideoCaptionCollectionRes whose first caption differs from the
     * current ed_input text. The sample collection click sets it to false so its own response
     * always applies.
     */
    var isSearchDialog = false
    var lastSearchDialogSave = ""
    /**
     * Compared with the isCaptionCollection argument in setCollection. A request is sent only when
     * the two differ.
     */
    var checkVocabulary = false
    /**
     * Reassigned each time showTranslationDialog inflates its dialog. Being lateinit, reading it
     * before the first dialog throws UninitializedPropertyAccessException.
     */
    lateinit var img_collection: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cbMgr = mActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Must run before onActivityCreated, which reads languagesTotal by index.
        languagesTotal.addAll(resources.getStringArray(R.array.translation_list))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_dictionary, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both calls use requireView, so they need the view inflated in onCreateView.
        setActionBar()
        setListen()
        // When sp is null, 2 is passed instead. The result indexes languagesTotal on the next
        // lines.
        sourceLanguage =
            Method.reverseServerListToLanguage(DataManager.getInstance().sp?.learningLanguage ?: 2)
        inputLanguageCode = Method.getTranslationISO(sourceLanguage)
        requireView().findViewById<TextView>(R.id.tv_origin_language).text =
            languagesTotal[sourceLanguage]
        translatedLanguage =
            Method.reverseServerListToLanguage(DataManager.getInstance().sp?.translatedLanguage ?: 2)
        outputLanguageCode = Method.getTranslationISO(translatedLanguage)
        setTargetLanguage(translatedLanguage)
        // The stored translated language set above is only provisional. When a
        // StudyVocabularyTranslatedLanguageRes with status 0 reaches update, it replaces
        // translatedLanguage, outputLanguageCode and the label.
        DataManager.getInstance().doStudyVocabularyTranslatedLanguage()

        // The YouTube fragment is searched in the child manager of the activity's last fragment.
        // The as? cast below skips initialization when nothing of that type is found there.
        val fragment =
            mActivity.supportFragmentManager.fragments.last().childFragmentManager.findFragmentById(
                R.id.youTubeSupportFragment
            )
        (fragment as? YouTubePlayerSupportFragment)?.apply {
            try {
                // On success the player arrives through onInitializationSuccess. An
                // IllegalStateException is logged unless its text equals errorString.
                initialize("null", this@DictionaryFragment)
            } catch (e: IllegalStateException) {
                if (errorString != e.toString())
                    DataManager.getInstance().doExceptionLog(
                        ExceptionLogReq("DictionaryFragment_onActivityCreated", e.toString())
                    )
                e.printStackTrace()
            }
        }


    }


    override fun onStop() {
        super.onStop()
        // Sends any change in the collection state of the last searched caption before the
        // fragment stops.
        setCollection(lastSearchDialogSave, isCaptionCollectionDialogSave)
    }

    override fun onInitializationSuccess(
        p0: YouTubePlayer.Provider?,
        p1: YouTubePlayer?,
        p2: Boolean
    ) {
        // Registers this fragment for playback and fullscreen callbacks. CHROMELESS hides the
        // player controls, so the play state is reflected only through the img_play icon in the
        // callbacks below.
        player = p1
        player?.setPlaybackEventListener(this)
        player?.setOnFullscreenListener(this)
        player?.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS)
    }

    override fun onInitializationFailure(
        p0: YouTubePlayer.Provider?,
        error: YouTubeInitializationResult?
    ) {
        // getErrorDialog is called with the literal request code shown. Any exception from
        // building or showing the dialog is caught and logged under the same errorString rule.
        if (error != null) {
            try {
                error.getErrorDialog(mActivity, 0x1)?.show()
            } catch (e: Exception) {
                if (errorString != e.toString())
                    DataManager.getInstance().doExceptionLog(ExceptionLogReq(
                        "DictionaryFragment_onInitializationFailure", e.toString()))
                e.printStackTrace()
            }
        }

    }

    override fun onStopped() {
        // Stopped and paused both show play_blue, and onPlaying switches to stop_blue, so the icon
        // tracks the player state.
        requireView().findViewById<ImageView>(R.id.img_play)?.setImageResource(R.drawable.play_blue)
    }

    override fun onPaused() {
        requireView().findViewById<ImageView>(R.id.img_play)?.setImageResource(R.drawable.play_blue)
    }

    override fun onPlaying() {
        requireView().findViewById<ImageView>(R.id.img_play)?.setImageResource(R.drawable.stop_blue)
    }

    override fun onSeekTo(p0: Int) {
    }

    override fun onBuffering(p0: Boolean) {}

    /**
     * Records the player's fullscreen state as reported by the player.
     */
    override fun onFullscreen(fullScreen: Boolean) {
        this.fullScreen = fullScreen
    }


    /**
     * Dispatches on the runtime type of arg. Each branch acts only on status 0, apart from
     * cancelLoading, and UI work goes through runOnUiThread so views and shared fields change on
     * the main thread whichever thread calls update.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is StudyVocabularyTranslatedLanguageRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread {
                    translatedLanguage =
                        Method.reverseServerListToLanguage(arg.result.language)
                    outputLanguageCode = Method.getTranslationISO(translatedLanguage)
                    setTargetLanguage(translatedLanguage)
                }

            }
        } else if (arg is StudyCollectionCheckRes) {
            if (arg.status == 0)
                // Handled by CollectionCheckRunnable with this fragment and the response.
                mActivity.runOnUiThread(CollectionCheckRunnable(this, arg))
        } else if (arg is VideoCaptionCollectionRes) {
            // Runs for every VideoCaptionCollectionRes, whatever its status, closing the loading
            // dialog opened before the request.
            DialogManager.getInstance().cancelLoading()
            if (arg.status == 0) {
                // Reads info[0], so a successful response must carry at least one Info.
                if (isSearchDialog && (requireView().findViewById<EditText>(R.id.ed_input)).text.toString() != arg.result.info[0].caption)
                    return
                mActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        // A result mode of 1 counts as collected, and any other mode counts as not
                        // collected.
                        val isCollection = arg.result.mode == 1
                        val collectionImg = if (isCollection) {
                            R.drawable.voc_collection
                        } else {
                            R.drawable.voc_collection_before
                        }
                        val caption = arg.result.info[0].caption
                        val vocabularyID = arg.result.info[0].vocabularyID
                        var etString = requireView().findViewById<EditText>(R.id.ed_input)?.text.toString()
                        var tvString = requireView().findViewById<TextView>(R.id.tv_sample)?.text.toString()

                        val targetLanguageTw = translatedLanguage == 1
                        // Both view texts are converted the same way the caption was before it was
                        // sent, so the equality checks below can match.
                        if (targetLanguageTw) {
                            etString = ZhConverterUtil.toTraditional(etString)
                            tvString = ZhConverterUtil.toTraditional(tvString)
                        }
                        // A collected caption is stored with its vocabularyID, replacing any
                        // earlier ID. An uncollected caption already in the map is removed.
                        if (isCollection || !collectionMap.containsKey(caption)) {
                            collectionMap[caption] = vocabularyID
                        } else {
                            collectionMap.remove(caption)
                        }
                        // Every matching item in both lists gets the ID, or an empty string when
                        // uncollected. An empty vocabularyID is what setSample and
                        // isSampleCollection treat as not collected.
                        list.forEach { tmp->
                            if (tmp.sentence == caption){
                                tmp.vocabularyID = if (isCollection) vocabularyID else ""
                            }
                        }
                        youglishList.forEach { tmp->
                            if (tmp.sentence == caption){
                                tmp.vocabularyID = if (isCollection) vocabularyID else ""
                            }
                        }
                        // Only the view showing this caption is updated. A match with the input
                        // enables tv_edit and rebinds its listener to the new vocabularyID, and a
                        // match with the sample updates only the sample icon.
                        if (caption == etString){
                            requireView().findViewById<ImageView>(
                                R.id.img_collection_source
                            )?.setImageResource(collectionImg)
                            requireView().findViewById<TextView>(R.id.tv_edit)?.visibility = if (isCollection) View.VISIBLE else View.GONE
                            setEditListen(vocabularyID,caption)
                        }
                        if (caption == tvString) requireView().findViewById<ImageView>(
                            R.id.img_collection_sample
                        )
                            .setImageResource(collectionImg)
                    }
                })

            }
        } else if (arg is StudyVocabularyLanguageRes) {
            // Closes the loading dialog whatever the status.
            DialogManager.getInstance().cancelLoading()
            if (arg.status == 0) {
                mActivity.runOnUiThread(object : Runnable{
                    override fun run() {
                        // The raw server value is saved to preferences first, then converted to
                        // the index and ISO code used locally.
                        DataManager.getInstance().sp?.translatedLanguage = arg.result.language
                        translatedLanguage = Method.reverseServerListToLanguage(arg.result.language)
                        outputLanguageCode = Method.getTranslationISO(translatedLanguage)
                        setTargetLanguage(translatedLanguage)
                    }
                })

            }
        } else if (arg is StudyRelateSentenceRes) {
            if (arg.status == 0) {
                // Handled by RelatedSentenceRunnable with this fragment and the response.
                mActivity.runOnUiThread(RelatedSentenceRunnable(this, arg))
            }
        } else if (arg is ExceptionLogRes) {
            if (arg.status == 0) {
                mActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        // Records the reason so later exceptions with the same text are not logged
                        // again.
                        errorString = arg.result.errorReason
                    }
                })
            }
        }
    }

    private fun setActionBar() {
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar).setTitle(getString(R.string.title_my_dic))
        // Image slot 3 is handled by GoToWordListClickListener.
        requireView().findViewById<CustomActionBar>(
            R.id.CustomActionBar
        )
            .setImage(3, R.drawable.voc_list_menu)
            ?.setOnClickListener(GoToWordListClickListener(this))

        // Image slot 2 opens the settings dialog in model 0, which keeps the speak-rate controls
        // visible.
        requireView().findViewById<CustomActionBar>(R.id.CustomActionBar)
            .setImage(2, R.drawable.setting)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showSettingDialog(0)
                }
            })
    }

    /**
     * The index must be a valid position in languagesTotal. The arrow is drawn as a square half
     * its intrinsic height on each side, so a 48-pixel-high drawable becomes 24 by 24. Each call
     * replaces the label's click listener, which opens the settings dialog in model 1.
     */
    fun setTargetLanguage(index : Int) {
        requireView().findViewById<TextView>(R.id.tv_target_language)?.text = languagesTotal[index]
        val drawable = resources.getDrawable(R.drawable.arrow_down_blue, null)
        drawable.setBounds(
            0,
            0,
            drawable.intrinsicHeight / 2,
            drawable.intrinsicHeight / 2
        )
        requireView().findViewById<TextView>(R.id.tv_target_language)?.compoundDrawablePadding = 12
        requireView().findViewById<TextView>(R.id.tv_target_language)
            ?.setCompoundDrawables(null, null, drawable, null)
        requireView().findViewById<TextView>(R.id.tv_target_language)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showSettingDialog(1)
                }
            })
    }

    private fun setListen() {
        requireView().findViewById<EditText>(R.id.ed_input)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                // Any edit invalidates the previous result. The result text is cleared, the icons
                // and sample area are hidden, and the source collection icon is reset with a no-op
                // listener so a stale caption cannot be toggled.
                override fun afterTextChanged(s: Editable?) {
                    requireView().findViewById<TextView>(R.id.tv_result).text = ""
                    showFunctionView(false)
                    showSampleSentence(false)
                    requireView().findViewById<ImageView>(R.id.img_collection_source)?.setImageResource(R.drawable.dic_collection_before)
                    requireView().findViewById<ImageView>(R.id.img_collection_source)
                        ?.setOnClickListener(NoOpClickListener)
                }

            })
        // Other handlers call performClick on tv_query to rerun the query after the languages
        // change.
        requireView().findViewById<TextView>(R.id.tv_query)
            .setOnClickListener(SearchClickListener(this))

        requireView().findViewById<ImageView>(R.id.img_origin_speaker)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // 0.1 is used when sp is null, and a stored rate of 0 is also replaced by 0.1,
                    // so speech never runs at rate 0.
                    val speakRate = DataManager.getInstance().sp?.speakRate ?: 0.1f
                    speakText(inputLanguageCode, requireView().findViewById<EditText>(R.id.ed_input).text.toString(), if (speakRate == 0f) 0.1f else speakRate)
                }
            })
        requireView().findViewById<ImageView>(R.id.img_result_speaker)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val speakRate = DataManager.getInstance().sp?.speakRate ?: 0.1f
                    speakText(outputLanguageCode, requireView().findViewById<TextView>(
                        R.id.tv_result).text.toString(), if (speakRate == 0f) 0.1f else speakRate)
                }
            })

        requireView().findViewById<ImageView>(R.id.img_copy_result)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    copyText(requireView().findViewById<TextView>(R.id.tv_result).text.toString())
                }
            })
        requireView().findViewById<ImageView>(R.id.img_copy_sample)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    copyText(requireView().findViewById<TextView>(R.id.tv_sample).text.toString())
                }
            })
        requireView().findViewById<ImageView>(R.id.img_translate)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Toggles tv_google. If it is GONE it becomes VISIBLE and the icon switches to
                    // google_disable. Otherwise it is hidden and the icon switches back to
                    // google_enable.
                    val isTranslate = requireView().findViewById<TextView>(R.id.tv_google).visibility == View.GONE
                    requireView().findViewById<ImageView>(R.id.img_translate)
                        .setImageDrawable(mActivity.getDrawable(if (isTranslate) R.drawable.google_disable else R.drawable.google_enable))
                    requireView().findViewById<TextView>(R.id.tv_google).visibility = if (isTranslate) View.VISIBLE else View.GONE
                }
            })
        requireView().findViewById<ImageView>(R.id.img_dictionary)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showTranslationDialog()
                }
            })
        requireView().findViewById<ImageView>(R.id.img_switch)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Swapping happens only when the current output code passes isLearnLanguage.
                    if (!isLearnLanguage(outputLanguageCode)) return
                    val inputBackup = inputLanguageCode
                    sourceLanguage = translatedLanguage
                    inputLanguageCode = outputLanguageCode
                    // The new target index is derived from the old input code, not taken from
                    // sourceLanguage.
                    translatedLanguage =
                        Method.getTranslationCode(inputBackup)
                    outputLanguageCode = inputBackup
                    requireView().findViewById<TextView>(R.id.tv_origin_language).text = languagesTotal[sourceLanguage]
                    // tv_result is read before setText fires afterTextChanged, which then clears
                    // tv_result. The query below then translates the old result in the swapped
                    // direction.
                    requireView().findViewById<EditText>(R.id.ed_input).setText(requireView().findViewById<TextView>(R.id.tv_result).text)
                    setTargetLanguage(translatedLanguage)
                    requireView().findViewById<TextView>(R.id.tv_query)?.performClick()
                }
            })
    }

    private fun isLearnLanguage(naiveLanguage: String) : Boolean {
        // Uses substring matching, so a regional code such as "zh-TW" passes through "zh". The
        // check is case-sensitive.
        if (naiveLanguage.contains("zh")
            || naiveLanguage.contains("en")
            || naiveLanguage.contains("ja")
            || naiveLanguage.contains("ko")
            || naiveLanguage.contains("vi")
            || naiveLanguage.contains("de")
            || naiveLanguage.contains("fr")
            || naiveLanguage.contains("es")
            || naiveLanguage.contains("ru")){
            return true
        }
        return false
    }

    private fun copyText(text: String) {
        // The label "copiedText" is the ClipData description. The toast confirms the copy.
        val copiedText = ClipData.newPlainText("copiedText", text)
        cbMgr.setPrimaryClip(copiedText)
        Toast.makeText(mActivity, getString(R.string.copied), Toast.LENGTH_SHORT).show()
    }

    private fun showSettingDialog(model: Int) {
        val view = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_voc_setting)
        view?.apply {
            val sb_speak_rate = findViewById<SeekBar>(R.id.sb_speak_rate)
            val tv_speak_rate_value = findViewById<TextView>(R.id.tv_speak_rate_value)
            val tv_dialog_title = findViewById<TextView>(R.id.tv_dialog_title)
            val sp_language = findViewById<Spinner>(R.id.sp_language)
            val tv_apply = findViewById<TextView>(R.id.tv_apply)
            val tv_cancel = findViewById<TextView>(R.id.tv_cancel)
            val gp_speak_rate = findViewById<Group>(R.id.gp_speak_rate)
            // Model 1 retitles the dialog and hides the speak-rate group. Model 0 keeps the
            // default title and shows the group.
            if (model == 1) {
                tv_dialog_title.text = mActivity.getString(R.string.translate_language)
            }
            gp_speak_rate.visibility = if (model == 1) View.GONE else View.VISIBLE
            sp_language.adapter = ArrayAdapter(mActivity, R.layout.item_textview3, languagesTotal)
            // Preselects the current target language, relying on the spinner positions matching
            // languagesTotal indexes.
            sp_language.setSelection(translatedLanguage)
            val speakRate = DataManager.getInstance().sp?.speakRate ?: 0.1f
            // Shared with the seek bar and apply listeners
            val progress = Ref.IntRef()
            // The seek bar works in hundredths of the rate. A stored 0.5 gives progress 50 and
            // label "0.5", and a stored 0 gives 10.
            progress.element = if (speakRate == 0f) 10 else (speakRate * 100).toInt()
            sb_speak_rate.progress = progress.element
            tv_speak_rate_value.text = ((progress.element / 100f).toString())
            sb_speak_rate.setOnSeekBarChangeListener(
                SpeakRateSeekBarListener(
                    progress,
                    sb_speak_rate,
                    tv_speak_rate_value
                )
            )
            // SettingSaveClickListener receives the spinner, the shared progress and the model, so
            // it reads the final values only when Apply is clicked.
            tv_apply.setOnClickListener(
                SettingSaveClickListener(
                    sp_language,
                    progress,
                    this@DictionaryFragment,
                    model))
            tv_cancel.setOnClickListener(CancelSettingDialogListener)
        }
    }

    fun setEditListen(vocID : String, voc: String) {
        val tv_edit = requireView().findViewById<TextView>(R.id.tv_edit)
        tv_edit?.setOnClickListener(EditDialogClickListener(this, vocID, voc))
    }

    private fun showLanguageDialog(isTarget: Boolean) {
        // Shows all languages in a grid. Tapping one closes the dialog and reruns the query.
        val view = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_language_filter, true, 80)
        view?.apply {
            val tv_dialog_title = findViewById<TextView>(R.id.tv_dialog_title)
            val gv_language = findViewById<GridView>(R.id.gv_language)
            val img_close = findViewById<ImageView>(R.id.img_close)

            tv_dialog_title.text = if (isTarget) mActivity.getString(R.string.select_translate_language) else mActivity.getString(
                R.string.select_other_language_collect)


            languagesTotal.toTypedArray().let {
                val adapter = LanguageFilterAdapter(mActivity, it)
                gv_language.adapter = adapter
                adapter.notifyDataSetChanged()

                gv_language.setOnItemClickListener(object : AdapterView.OnItemClickListener{
                    override fun onItemClick(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        DialogManager.getInstance().cancelDialog()
                        // Only a target-side dialog changes translatedLanguage and
                        // outputLanguageCode. The query reruns in both cases.
                        if (isTarget) {
                            setTargetLanguage(position)
                            translatedLanguage = position
                            outputLanguageCode = Method.getTranslationISO(position)
                        }
                        requireView().findViewById<TextView>(R.id.tv_query)?.performClick()
                    }
                })

                img_close.setOnClickListener(CancelLanguageDialogClickListener)
            }

        }
    }

    /**
     * On the first call, or when isReset is true, the old speaker is released and a new
     * TextToSpeechManager is built, and speaking happens in its initSuccess callback. Otherwise
     * the current speech is stopped and the text is spoken directly. A return of 4 asks
     * MainActivity to install the language, then rebuilds the manager with empty text and isCheck
     * true, so the callback does not request installation again. Any other nonzero return rebuilds
     * the manager with empty text.
     */
    fun speakText(
        language: String,
        text: String,
        rate: Float = 0.8f,
        isReset: Boolean = false,
        isCheck: Boolean = false
    ) {
        if (!this::ttsManager.isInitialized || isReset) {
            if (this::ttsManager.isInitialized) ttsManager.releaseSpeaker()
            ttsManager = TextToSpeechManager(mActivity, object : TextToSpeechManager.SpeakerListener{
                override fun initSuccess() {
                    ttsManager.setSpeechRate(rate)
                    ttsManager.setLanguage(language)
                    if (ttsManager.speakText(text) == 4 && !isCheck){
                        ((mActivity as? MainActivity)?.installTtsLanguage(language))
                    }
                }

            })
        } else {
            ttsManager.stopSpeaking()
            ttsManager.setSpeechRate(rate)
            ttsManager.setLanguage(language)
            val ret = ttsManager.speakText(text)
            if (ret == 4){
                ((mActivity as? MainActivity)?.installTtsLanguage(language))
                speakText(language, "", 1f, true,true)
            }else if (ret != 0){
                speakText(language, "", 1f,true)
            }
        }

    }


    /**
     * Hiding also hides tv_edit. Showing leaves tv_edit as it is, because update makes it visible
     * only for a collected caption.
     */
    fun showFunctionView(isVisible: Boolean) {
        requireView().findViewById<ImageView>(R.id.img_origin_speaker)?.visibility =
            if (isVisible) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.img_collection_source)?.visibility =
            if (isVisible) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.img_result_speaker)?.visibility =
            if (isVisible) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.img_copy_result)?.visibility =
            if (isVisible) View.VISIBLE else View.GONE
        if (!isVisible) requireView().findViewById<TextView>(R.id.tv_edit)?.visibility = View.GONE
    }

    /**
     * The sample group and the hint are mutually exclusive. Without a hint argument the hint shows
     * R.string.related_sentence.
     */
    fun showSampleSentence(isVisible: Boolean, hint: String? = null) {
        requireView().findViewById<Group>(R.id.group_sample).visibility =
            if (isVisible) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tv_sample_hint).visibility =
            if (isVisible) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_sample_hint).text =
            hint ?: getString(R.string.related_sentence)
    }

    /**
     * Resolves videoPosition across list and then youglishList. Items from list supply their
     * videoID and a YouTube ID parsed from videoUrl, while youglish items supply youtubeID
     * directly and an empty videoID.
     */
    fun setSample() {
        val quadruple: Triple<String,Number,String>
        val vocab: String
        val mode : Boolean
        if (list.size> videoPosition){
            val item = list[videoPosition]
            vocab = item.videoID
            mode = item.vocabularyID.isNotEmpty()
            quadruple = Triple(Method.getYouTubeID(item.videoUrl), item.time, item.sentence)
        }else{
            val item = youglishList[videoPosition  - list.size]
            vocab = ""
            mode = item.vocabularyID.isNotEmpty()
            quadruple = Triple(item.youtubeID, item.time, item.sentence)
        }
        // time is in seconds and cueVideo takes milliseconds. A time of 12.7 is truncated to 12
        // and becomes 12000. When exist() returns null, nothing is cued.
        player?.let { it.exist()?.cueVideo(quadruple.first,quadruple.second.toInt()*1000) }
        requireView().findViewById<TextView>(R.id.tv_sample).text = colorKeyword(quadruple.third,this@DictionaryFragment.keyword)
        // The label is 1-based over the combined length of both lists.
        requireView().findViewById<TextView>(R.id.tv_position).text = "${videoPosition + 1}/${list.size + youglishList.size}"
        val collectionImg = if (mode) {
            R.drawable.voc_collection
        } else {
            R.drawable.voc_collection_before
        }
        requireView().findViewById<ImageView>(
            R.id.img_collection_sample
        ).setImageResource(collectionImg)
        // toString drops the keyword spans, so the plain sentence is matched and sent. An already
        // collected sentence is sent with mode 2 and its stored ID, and an uncollected one with
        // mode 1 and an empty ID.
        requireView().findViewById<ImageView>(R.id.img_collection_sample)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    var sentence = requireView().findViewById<TextView>(R.id.tv_sample).text.toString()
                    if (translatedLanguage == 1) sentence = ZhConverterUtil.toTraditional(sentence)
                    val pair = isSampleCollection(sentence)
                    val isCollection = pair.first
                    val info = Info(pair.second, vocab, sentence, Method.changeLanguageToServerList(sourceLanguage))
                    val mode = if (isCollection) {
                        2
                    } else {
                        1
                    }
                    val req =
                        VideoCaptionCollectionReq(arrayOf(info), mode)
                    // Cleared so update applies this request's response without comparing it to
                    // ed_input.
                    isSearchDialog = false
                    DialogManager.getInstance().showLoading(mActivity)
                    DataManager.getInstance().doVideoCaptionCollection(req)
                }
            })

    }

    /**
     * Returns the first item in list, then in youglishList, whose sentence matches and whose
     * vocabularyID is not empty. Otherwise it returns false with an empty ID.
     */
    private fun isSampleCollection(sentence: String) : Pair<Boolean, String>{
        list.forEach { tmp ->
            if (tmp.sentence == sentence && tmp.vocabularyID.isNotEmpty())  return Pair(true,tmp.vocabularyID)
        }
        youglishList.forEach { tmp ->
            if (tmp.sentence == sentence && tmp.vocabularyID.isNotEmpty())  return Pair(true,tmp.vocabularyID)
        }
        return Pair(false,"")
    }

    private fun colorKeyword(
        sentence: String,
        colorText: String
    ): SpannableStringBuilder {
        var sentenceCopied = sentence
        var colorTextCopied = colorText
        val isTraditionTargetLanguage = translatedLanguage == 1
        // The caption mode is read under "zh-tw" with default 3. Simplified conversion applies
        // only when the target index is 1 and that mode is Simple or SimpleBilingual.
        val currentRatio = DataManager.getInstance().sp?.getVideoCaptionMode("zh-tw", 3)
        val isSimpleChinese = currentRatio == YouTubeActivity.CaptionMode.Simple.ordinal || currentRatio == YouTubeActivity.CaptionMode.SimpleBilingual.ordinal
        if (isTraditionTargetLanguage && isSimpleChinese) sentenceCopied = ZhConverterUtil.toSimple(sentenceCopied)
        if (isTraditionTargetLanguage && isSimpleChinese) colorTextCopied = ZhConverterUtil.toSimple(colorTextCopied)
        // Spans are placed on the unlowered sentence at offsets found in its lowercased copy. For
        // "Go go" with keyword "GO", ranges 0..1 and 3..4 become spans 0–2 and 3–5.
        val spannableString =
            SpannableString(sentenceCopied)
        // The keyword is matched literally and case-insensitively
        Regex.escape(colorTextCopied.lowercase(Locale.getDefault())).toRegex()
            .findAll(sentenceCopied.lowercase(Locale.getDefault()))
            .forEach { tmp ->
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#EA0000")),
                    tmp.range.first,
                    tmp.range.last + 1,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        return SpannableStringBuilder(spannableString)
    }

    /**
     * Copies the current sample sentence into a selectable text view in the dialog. The listeners
     * built here share the collection flag, selected text and vocabulary ID through Ref holders,
     * so a change made by one listener is seen by the others and by the cancel listener.
     */
    private fun showTranslationDialog() {
        val sampleSentence = requireView().findViewById<TextView>(R.id.tv_sample).text.toString()
        // Shared between the dialog listeners
        val collectiontText = Ref.ObjectRef<String>()
        collectiontText.element = ""
        val vocabularyID = Ref.ObjectRef<String>()
        vocabularyID.element = ""
        val view = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_dictionary)
        view?.apply {
            // Stored in the field rather than a local, so it can be reached after this method
            // returns.
            img_collection = findViewById<ImageView>(R.id.img_collection)
            val img_speaker = findViewById<ImageView>(R.id.img_speaker)
            val ed_input = findViewById<TextView>(R.id.ed_input)
            val tv_select = findViewById<TextView>(R.id.tv_select)
            val tv_done = findViewById<TextView>(R.id.tv_done)
            val tv_save = findViewById<TextView>(R.id.tv_save)
            val tv_edit = findViewById<TextView>(R.id.tv_edit)
            val group_result = findViewById<Group>(R.id.group_result)

            val isDialogCollection = Ref.BooleanRef()
            isDialogCollection.element = false
            ed_input.text = sampleSentence
            ed_input.setTextIsSelectable(true)
            DialogManager.getInstance().getDialog()?.setOnCancelListener(TranslationDialogCancelListener(isDialogCollection, this@DictionaryFragment, sampleSentence, collectiontText, vocabularyID))
            ed_input.customSelectionActionModeCallback = SelectionActionModeCallback()
            img_collection.setOnClickListener(CollectionToggleClickListener(isDialogCollection, this@DictionaryFragment, sampleSentence, collectiontText, vocabularyID))
            img_speaker.setOnClickListener(SpeakSelectedClickListener(tv_select,this@DictionaryFragment,sampleSentence,collectiontText, vocabularyID))
            tv_edit.setOnClickListener(SelectionSearchClickListener(ed_input, isDialogCollection, group_result, tv_save, tv_select, tv_done, this@DictionaryFragment, sampleSentence, collectiontText, vocabularyID))
        }
    }

    /**
     * Sends a request only when the two flags differ. checkVocabulary true with
     * isCaptionCollection false sends mode 2 with vocabularyID, and the reverse sends mode 1 with
     * an empty ID. When the flags are equal nothing is sent. A sourceLanguage of 1 converts the
     * caption to Traditional first.
     */
    fun setCollection(caption: String, isCaptionCollection: Boolean){
        if (checkVocabulary && !isCaptionCollection){
            val s = if (sourceLanguage == 1) ZhConverterUtil.toTraditional(caption) else caption
            val info = Info(vocabularyID, "", s, Method.changeLanguageToServerList(sourceLanguage))
            val req =
                VideoCaptionCollectionReq(arrayOf(info), 2)
            DataManager.getInstance().doVideoCaptionCollection(req)
        }else if (!checkVocabulary && isCaptionCollection){
            val s = if (sourceLanguage == 1) ZhConverterUtil.toTraditional(caption) else caption
            val info = Info("", "", s, Method.changeLanguageToServerList(sourceLanguage))
            val req =
                VideoCaptionCollectionReq(arrayOf(info), 1)
            DataManager.getInstance().doVideoCaptionCollection(req)
        }
    }

    fun setTranslation() {
        // Resets the translation view to hidden, with the enable icon, before new text arrives.
        requireView().findViewById<TextView>(R.id.tv_google)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.img_translate).setImageDrawable(mActivity.getDrawable(R.drawable.google_enable))
        // Uses the same combined indexing as setSample, so videoPosition must be below the total
        // size of both lists.
        var sentence = if (list.size > videoPosition) list[videoPosition].sentence else youglishList[videoPosition - list.size].sentence
        if (outputLanguageCode != inputLanguageCode) {

            // Translation runs off the main thread in TranslateCaptionRunnable. When both codes
            // match, the sentence itself is shown instead.
            Thread(TranslateCaptionRunnable(this,sentence)).start()

        } else {
            requireView().findViewById<TextView>(R.id.tv_google)?.text = sentence
        }
    }

    // Returns the player while it is still usable; otherwise re-initializes the player fragment and returns null
    fun YouTubePlayer?.exist(): YouTubePlayer? {
        if (this != null) {
            try {
                // isPlaying is read only as a probe. It throws IllegalStateException when the
                // player can no longer be used.
                this.isPlaying
                return this
            } catch (e: IllegalStateException) {
                if (errorString != e.toString())
                    DataManager.getInstance().doExceptionLog(
                        ExceptionLogReq("DictionaryFragment_YouTubePlayer", e.toString())
                    )
                // The fragment is searched in this fragment's child manager. A successful initialize
                // later delivers a fresh player through onInitializationSuccess.
                val fragment =
                    childFragmentManager.findFragmentById(R.id.youTubeSupportFragment)
                (fragment as? YouTubePlayerSupportFragment)?.apply {
                    try {
                        initialize("null", this@DictionaryFragment)
                        return null
                    } catch (e1: IllegalStateException) {
                        if (errorString != e1.toString())
                            DataManager.getInstance().doExceptionLog(
                                ExceptionLogReq("DictionaryFragment_YouTubePlayer_initialize", e1.toString())
                            )
                        e1.printStackTrace()
                        return null
                    }
                }
                return null
            }
        }
        // A null receiver returns null without re-initializing, so no video is cued until
        // onInitializationSuccess supplies a player.
        return null
    }
}
