/*
 * Shows a pull-to-refresh list of learning videos, filtered by learning language, difficulty
 * levels, sort order and search keyword, and opens a tapped video in YouTubeActivity. onRefresh
 * and onLoadMore send a VideoListReq through DataManager, and the results come back through the
 * observer callback update(), either as a network VideoListRes or as a cached LocalData. update()
 * drops any reply that does not match the current filter fields, then uses skip to decide whether
 * to replace the list or append a page. The language, sort, level and search dialogs change those
 * fields and then call onRefresh. onActivityCreated wires the views, and only the first onResume
 * starts the initial load.
 */
package lab.italkutalk.fragment.video

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.adapter.ArraySetAdapter
import lab.italkutalk.adapter.LanguageFilterAdapter
import lab.italkutalk.adapter.VideoListAdapter
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.video.VideoListReq
import lab.italkutalk.data.video.VideoListRes
import lab.italkutalk.fragment.login.LoginFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.personal.PersonalTagFragment
import lab.italkutalk.fragment.video.study.DictionaryFragment
import lab.italkutalk.fragment.video.study.PracticeTextFragment
import lab.italkutalk.fragment.video.study.PracticeVoiceFragment
import lab.italkutalk.fragment.video.study.VocabularyListFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.listView.XListView

/**
 * 學習場景
 */
class VideoListFragment : ObserverFragment(), XListView.IXListViewListener {
    /**
     * Created once in initList and reused whenever the view is recreated; updateVideoPracticeRate
     * checks isInitialized before touching it.
     */
    lateinit var adapter: VideoListAdapter
    /**
     * Compared with result.mode to accept replies; initList loads the cache only while this is 0.
     */
    var mode = 0
    /**
     * 0 means the next accepted reply replaces the list; onLoadMore sets it to list.size, so the
     * next reply is appended instead.
     */
    var skip: Int = 0
    /**
     * update() rejects a reply whose levelArray holds any level missing from here;
     * showSetLevelDialog replaces the contents on confirm.
     */
    var levelArray = arrayListOf(1, 2, 3) // [1:簡單, 2:中等, 3:困難, 0:全部]
    /**
     * The adapter holds this same instance, so the list is only ever changed in place and never
     * reassigned.
     */
    val list = ArrayList<VideoListRes.List>()
    /**
     * The server sort code. showSetSortDialog maps dialog rows to codes (row 0 to 3, row 1 to 0,
     * row 3 to 6, any other row to 5), so the default 5 matches row 2.
     */
    var sort = 5
    /**
     * Reread from the saved preference in onCreate and onRefresh, falling back to 2 when there are
     * no preferences.
     */
    var language = 2 // 目前學習語言
    /**
     * Set by the search dialog, and cleared to empty when the user picks a new language.
     */
    var keyword = ""
    /**
     * Makes onResume trigger onRefresh only the first time; later resumes keep the list already
     * shown.
     */
    private var isFirstCall = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        language = DataManager.getInstance().sp?.learningLanguage ?: 2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_video_list, container, false)

    /**
     * initList runs first so that the adapter exists before init reads list state and before any
     * reply reaches update().
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initList()
        init()
        setListen()
    }

    override fun onResume() {
        super.onResume()
        if (isFirstCall) {
            isFirstCall = false
            onRefresh()
        }
    }

    /**
     * DataManager may call this off the main thread, so all list and view work is posted with
     * runOnUiThread.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is VideoListRes) {
            mActivity.runOnUiThread {
                val status = arg.status
                val result = arg.result
                when {
                    // Drops replies for an earlier filter. For example, if the user switches sort
                    // from 5 to 3 while a sort-5 request is in flight, the late sort-5 reply fails
                    // this check.
                    status == 0 && result != null
                            && result.mode == mode && result.sort == sort && result.language == language && result.keyword == keyword -> {
                        // If the reply lists a level that is not selected, the reply is ignored.
                        // For example, a reply with [1,2,3] while levelArray is [1] finds 1 and
                        // returns. A null levelArray passes.
                        if (result.levelArray?.firstOrNull { !levelArray.contains(it) } != null) {
                            return@runOnUiThread
                        }
                        if (skip == 0) {
                            // True when either list is empty or both start with the same video.
                            // The view scrolls to the top only when the first video changed, so a
                            // refresh that returns the same head keeps the scroll position.
                            val sameHead =
                                list.isEmpty() || result.list.isEmpty() || list[0].videoID == result.list[0].videoID
                            list.clear()
                            list.addAll(result.list)
                            if (!sameHead) {
                                // Posting defers setSelection until the view has handled the data
                                // change made below.
                                requireView().findViewById<XListView>(R.id.listView)
                                    ?.post { requireView().findViewById<XListView>(R.id.listView)?.setSelection(0) }
                            }
                        } else {
                            // The page request uses the last video ID as its cursor, and the reply
                            // repeats that video first. For example, if the list ends with a and
                            // the reply is [a,b,c], only b and c are appended. A page whose first
                            // ID differs is discarded.
                            if (list.isNotEmpty() && result.list.isNotEmpty() && list[list.size - 1].videoID == result.list[0].videoID) {
                                list.addAll(result.list.asList().subList(1, result.list.size))
                            }
                        }
                        adapter.notifyDataSetChanged()
                        // The empty-state text is shown only while the list has no rows.
                        requireView().findViewById<TextView>(R.id.tv_notrecord)?.visibility =
                            if (list.size > 0) View.GONE else View.VISIBLE
                    }
                    // A status of 1 asks DataManager to run doGuestKey and leaves the list
                    // unchanged.
                    status == 1 -> DataManager.getInstance().doGuestKey()
                }
                // Runs for every network reply except those the level check returned early on,
                // which leave the loading animation running.
                requireView().findViewById<XListView>(R.id.listView)?.stopAnimating()
            }
        } else if (arg is LocalData) {
            val res = arg.res
            if (res is VideoListRes) {
                if (res.status == 0 && res.result != null && res.result!!.mode == mode && res.result!!.language == language) {
                    mActivity.runOnUiThread {
                        val result = res.result!!
                        if (result.levelArray?.firstOrNull { !levelArray.contains(it) } != null) {
                            return@runOnUiThread
                        }
                        if (skip == 0) {
                            val sameHead =
                                list.isEmpty() || result.list.isEmpty() || list[0].videoID == result.list[0].videoID
                            list.clear()
                            list.addAll(result.list)
                            if (!sameHead) {
                                requireView().findViewById<XListView>(R.id.listView)
                                    ?.post { requireView().findViewById<XListView>(R.id.listView)?.setSelection(0) }
                            }
                        } else {
                            if (list.isNotEmpty() && result.list.isNotEmpty() && list[list.size - 1].videoID == result.list[0].videoID) {
                                list.addAll(result.list.asList().subList(1, result.list.size))
                            }
                        }
                        adapter.notifyDataSetChanged()
                        requireView().findViewById<TextView>(R.id.tv_notrecord)?.visibility =
                            if (list.size > 0) View.GONE else View.VISIBLE
                    }
                    // Returns once the cached result is accepted, so the status-1 branch below is
                    // skipped.
                    return
                }
                if (res.status == 1) {
                    DataManager.getInstance().doGuestKey()
                }
            }
        }
    }

    /**
     * Resets paging and rereads the learning language. It then requests the cache under the ID
     * language followed by mode (language 2 with mode 0 gives "20") and a fresh network page with
     * a null cursor. Both replies come back with skip at 0, so whichever arrives later replaces
     * the list.
     */
    override fun onRefresh() {
        skip = 0
        language = DataManager.getInstance().sp?.learningLanguage ?: 2
        DataManager.getInstance().run {
            getLocalDataByID(VideoListRes::class.java, "$language$mode")
            doVideoList(VideoListReq(mode, null, sort, levelArray.toTypedArray(), language, keyword, sp?.language ?: "en"))
        }
    }

    override fun onLoadMore() {
        // The current size becomes the new skip, so update() appends. An empty list sends a null
        // cursor, just as a refresh does.
        skip = list.size
        DataManager.getInstance().doVideoList(
            VideoListReq(
                mode,
                if (skip == 0) null else list[list.size - 1].videoID,
                sort,
                levelArray.toTypedArray(),
                language,
                keyword,
                DataManager.getInstance().sp?.language ?: "en"
            )
        )
    }

    /**
     * Returns when the fragment is not attached, because resources and requireView() would fail.
     */
    private fun showLanguageSelectDialog() {
        if (!isAdded()) return
        val view =
            DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_language_filter, false, Gravity.BOTTOM)
        if (view != null) {
            val tvTitle = view.findViewById<TextView>(R.id.tv_title)
            val gridView = view.findViewById<GridView>(R.id.gridView)
            val imgClose = view.findViewById<ImageView>(R.id.img_close)
            val languages = resources.getStringArray(R.array.languages_for_video_filter)
            val adapter = LanguageFilterAdapter(mActivity, languages)
            tvTitle!!.text = getString(R.string.select_video_language)
            gridView!!.adapter = adapter
            adapter.notifyDataSetChanged()
            gridView.setOnItemClickListener { _, _, position, _ ->
                DialogManager.getInstance().cancelDialog()
                keyword = ""
                // Dialog rows are 1-based after adding 1, and are converted with
                // changeLanguageToOld before being stored and sent.
                language = Method.changeLanguageToOld(position + 1)
                // Saved to preferences first, so the language reread inside onRefresh keeps this
                // choice.
                DataManager.getInstance().sp?.learningLanguage = language
                requireView().findViewById<TextView>(R.id.tv_language)!!.text =
                    getLanguageWord(language)
                onRefresh()
            }
            imgClose!!.setOnClickListener { DialogManager.getInstance().cancelDialog() }
        }
    }

    /**
     * The reverse of the dialog mapping: changeLanguageToNew gives the 1-based row, and
     * subtracting 1 indexes the same string array.
     */
    private fun getLanguageWord(language: Int): String {
        val languages = resources.getStringArray(R.array.languages_for_video_filter)
        return languages[Method.changeLanguageToNew(language) - 1]
    }

    private fun showSetSortDialog() {
        val view = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_eternal_set, false)
        if (view != null) {
            val listView = view.findViewById<ListView>(R.id.listView)
            val items = resources.getStringArray(R.array.video_sort_list2)
            // Reverses the onClick mapping below so the current sort is highlighted: 0 maps to row
            // 1, 3 to row 0, 6 to row 3, and anything else to row 2.
            val selected = when (sort) {
                0 -> 1
                3 -> 0
                6 -> 3
                else -> 2
            }
            val sortAdapter = ArraySetAdapter(mActivity, items, selected)
            sortAdapter.setEternalSetAdapterListener(object : ArraySetAdapter.ArraySetAdapterListener {
                override fun onClick(position: Int) {
                    DialogManager.getInstance().cancelDialog()
                    sort = when (position) {
                        0 -> 3
                        1 -> 0
                        3 -> 6
                        else -> 5
                    }
                    sortAdapter.notifyDataSetChanged()
                    onRefresh()
                }
            })
            listView!!.adapter = sortAdapter
            sortAdapter.notifyDataSetChanged()
        }
    }

    private fun showSetLevelDialog() {
        val view = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_level_set, false)
        if (view != null) {
            val tvEasy = view.findViewById<TextView>(R.id.tv_easy)
            val tvNormal = view.findViewById<TextView>(R.id.tv_normal)
            val tvHard = view.findViewById<TextView>(R.id.tv_hard)
            val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
            val tvConfirm = view.findViewById<TextView>(R.id.tv_confirm)
            // Edits are made on this copy, so cancelling leaves levelArray untouched; only confirm
            // copies them back.
            val stashLevel = ArrayList<Int>()
            stashLevel.addAll(levelArray)

            levelArray.forEach {
                when (it) {
                    // A stored 0 lights all three levels.
                    0 -> {
                        tvEasy!!.isActivated = true
                        tvNormal!!.isActivated = true
                        tvHard!!.isActivated = true
                    }
                    1 -> tvEasy!!.isActivated = true
                    2 -> tvNormal!!.isActivated = true
                    3 -> tvHard!!.isActivated = true
                }
            }

            tvCancel!!.setOnClickListener {
                DialogManager.getInstance().cancelDialog()
            }
            tvConfirm!!.setOnClickListener {
                // An empty selection shows a toast and keeps the dialog open, so levelArray never
                // ends up empty through this path.
                if (stashLevel.size == 0) {
                    Toast.makeText(mActivity, getString(R.string.please_select_level), Toast.LENGTH_SHORT)
                        .show()
                    return@setOnClickListener
                }
                DialogManager.getInstance().cancelDialog()
                // Replaced in place, then reloaded with the new levels.
                levelArray.clear()
                levelArray.addAll(stashLevel)
                onRefresh()
            }
            // Each tap flips the highlight and adds or removes level 1 together. The normal and
            // hard buttons do the same for 2 and 3.
            tvEasy!!.setOnClickListener {
                it.isActivated = !it.isActivated
                if (stashLevel.contains(1)) {
                    stashLevel.remove(1)
                } else {
                    stashLevel.add(1)
                }
            }
            tvNormal!!.setOnClickListener {
                it.isActivated = !it.isActivated
                if (stashLevel.contains(2)) {
                    stashLevel.remove(2)
                } else {
                    stashLevel.add(2)
                }
            }
            tvHard!!.setOnClickListener {
                it.isActivated = !it.isActivated
                if (stashLevel.contains(3)) {
                    stashLevel.remove(3)
                } else {
                    stashLevel.add(3)
                }
            }
        }
    }

    private fun showSearchDialog() {
        val view = DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_search, true)
        if (view != null) {
            val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
            val tvConfirm = view.findViewById<TextView>(R.id.tv_confirm)
            val edSearch = view.findViewById<EditText>(R.id.ed_search)
            val imgSearchDelete = view.findViewById<ImageView>(R.id.img_search_delete)

            edSearch!!.setText(keyword)
            // The clear icon is shown only while there is text, and the watcher below keeps it in
            // sync as the user types.
            imgSearchDelete!!.visibility = if (keyword.isEmpty()) View.GONE else View.VISIBLE

            edSearch.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    imgSearchDelete.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
                }
            })

            imgSearchDelete.setOnClickListener { edSearch.setText("") }
            tvCancel!!.setOnClickListener { DialogManager.getInstance().dismissAll() }
            // Closes every dialog and reloads only when the text differs from the current keyword,
            // so confirming an unchanged search sends no request.
            tvConfirm!!.setOnClickListener {
                DialogManager.getInstance().dismissAll()
                if (keyword != edSearch.text.toString()) {
                    keyword = edSearch.text.toString()
                    onRefresh()
                }
            }
        }
    }

    /**
     * Called from outside to update one row's progress. It does nothing before the adapter exists,
     * while the fragment is detached, or while the list is empty. An unknown videoID changes no
     * row but still refreshes the adapter.
     */
    fun updateVideoPracticeRate(videoID: String, practiceRate: Int) {
        if (list.isNotEmpty() && ::adapter.isInitialized && isAdded) {
            list.find { it.videoID == videoID }?.videoInfo?.practiceRate = practiceRate
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Reloads only when the saved learning language differs from the one this list was loaded
     * with.
     */
    fun updateVideoList() {
        if (language != (DataManager.getInstance().sp?.learningLanguage ?: 2)) {
            onRefresh()
        }
    }

    /**
     * Sets the language label from the saved preference, shows the empty-state text if no rows are
     * loaded yet, calls doInAppPayTestFlight, and fills in the avatar.
     */
    fun init() {
        val learningLanguage = DataManager.getInstance().sp?.learningLanguage ?: 2
        requireView().findViewById<TextView>(R.id.tv_language)?.text = getLanguageWord(learningLanguage)
        requireView().findViewById<TextView>(R.id.tv_notrecord)?.visibility =
            if (list.size > 0) View.GONE else View.VISIBLE
        DataManager.getInstance().doInAppPayTestFlight()
        setUserData()
    }

    fun setUserData() {
        // MainActivity may call this before the pager has made this page's view; init() calls it again then.
        if (view == null) return
        val sp = DataManager.getInstance().sp
        if (sp != null) {
            // With no photo the avatar is made INVISIBLE rather than GONE, so it still takes its
            // space in the layout.
            if (sp.photo.isEmpty()) {
                (requireView().findViewById<CircleImageView>(R.id.img_avatar))?.visibility = View.INVISIBLE
            } else {
                requireView().findViewById<CircleImageView>(R.id.img_avatar)?.let {
                    // The avatar is shown after a 500 ms delay. The view can be destroyed within
                    // that time, so the posted block checks it again. The ring is blue when gender
                    // is 1 and red for any other value.
                    Handler().postDelayed({
                        if (view == null) return@postDelayed
                        requireView().findViewById<CircleImageView>(R.id.img_avatar)!!.visibility = View.VISIBLE
                        AsyncImageLoader.loadImage(requireView().findViewById<CircleImageView>(R.id.img_avatar), sp.photo)
                        val ring = if (sp.gender == 1) R.drawable.ring_blue_small else R.drawable.ring_red_small
                        requireView().findViewById<CircleImageView>(R.id.img_avatar)!!.background = mActivity.getDrawable(ring)
                    }, 500)
                }
            }
        }
    }

    /**
     * The four study panels share onPanelClick, and the filter bars open their dialogs. The avatar
     * opens PersonalTagFragment with Mode 0.
     */
    private fun setListen() {
        requireView().findViewById<LinearLayout>(R.id.ll_voc)?.setOnClickListener { onPanelClick(requireView().findViewById<LinearLayout>(R.id.ll_voc)) }
        requireView().findViewById<LinearLayout>(R.id.ll_practice)?.setOnClickListener { onPanelClick(requireView().findViewById<LinearLayout>(R.id.ll_practice)) }
        requireView().findViewById<LinearLayout>(R.id.ll_dictionary)?.setOnClickListener { onPanelClick(requireView().findViewById<LinearLayout>(R.id.ll_dictionary)) }
        requireView().findViewById<LinearLayout>(R.id.ll_record)?.setOnClickListener { onPanelClick(requireView().findViewById<LinearLayout>(R.id.ll_record)) }
        requireView().findViewById<ConstraintLayout>(R.id.cl_language)?.setOnClickListener { showLanguageSelectDialog() }
        requireView().findViewById<CircleImageView>(R.id.img_avatar)?.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("Mode", 0)
            Method.switchTo(mActivity, PersonalTagFragment(), bundle)
        }
        requireView().findViewById<LinearLayout>(R.id.ll_level)?.setOnClickListener { showSetLevelDialog() }
        requireView().findViewById<LinearLayout>(R.id.ll_random)?.setOnClickListener { showSetSortDialog() }
        requireView().findViewById<LinearLayout>(R.id.ll_type)?.setOnClickListener { showSearchDialog() }
    }

    /**
     * Without a saved userID, every panel leads to LoginFragment instead of its study screen.
     */
    private fun onPanelClick(v: View?) {
        if (DataManager.getInstance().sp?.userID.isNullOrEmpty()) {
            Method.switchTo(mActivity, LoginFragment())
        } else {
            when (v?.id) {
                R.id.ll_voc -> {
                    Method.switchTo(mActivity, VocabularyListFragment())
                }
                R.id.ll_practice -> {
                    Method.switchTo(mActivity, PracticeTextFragment())
                }
                R.id.ll_dictionary -> {
                    Method.switchTo(mActivity, DictionaryFragment())
                }
                R.id.ll_record -> {
                    Method.switchTo(mActivity, PracticeVoiceFragment())
                }
            }
        }
    }

    /**
     * The adapter and the mode-0 cache load happen only on the first call; later view recreations
     * just attach the existing adapter to the new XListView. Pull-to-load is disabled here.
     */
    private fun initList() {
        if (!::adapter.isInitialized) {
            adapter = VideoListAdapter(mActivity, list)
            if (mode == 0) {
                DataManager.getInstance().getLocalData(VideoListRes::class.java)
            }
        }
        requireView().findViewById<XListView>(R.id.listView)!!.adapter = adapter
        requireView().findViewById<XListView>(R.id.listView)!!.setXListViewListener(this)
        requireView().findViewById<XListView>(R.id.listView)!!.setPullLoadEnable(false)
        requireView().findViewById<XListView>(R.id.listView)!!.setOnItemClickListener { _, _, position, _ ->
            if (DataManager.getInstance().sp?.userID.isNullOrEmpty()) {
                Method.switchToAllowingStateLoss(mActivity, LoginFragment())
            } else {
                // The click position is shifted down by one, and 0 also maps to 0. For example,
                // tapping position 3 opens list[2].
                val index = if (position > 0) position - 1 else 0
                if (list.size > index) {
                    // 影片標題需區分繁簡，只有zh-tw才需要區分
                    val isListLanguage1 = (list[index].language == 1)
                    // Only rows with language 1 look at the stored zh-tw caption mode (default 3).
                    // It counts as traditional when the mode is Tradition or TraditionBilingual;
                    // with no preferences the result is false.
                    val isTraditional = (DataManager.getInstance().sp?.getVideoCaptionMode(
                        "zh-tw",
                        3
                    ).let { it == YouTubeActivity.CaptionMode.Tradition.ordinal || it == YouTubeActivity.CaptionMode.TraditionBilingual.ordinal })

                    // Language 1 with traditional captions uses title, language 1 otherwise uses
                    // titleSimple, and every other language uses title.
                    val videoTitle = when (isListLanguage1 to isTraditional) {
                        true to true -> list[index].videoInfo!!.title
                        true to false -> list[index].videoInfo!!.titleSimple
                        else -> list[index].videoInfo!!.title
                    }

                    val bundle = Bundle()
                    bundle.putString("VideoID", list[index].videoID)
                    bundle.putString("VideoURL", list[index].videoInfo!!.videourl)
                    bundle.putString("VideoTitle", videoTitle)
                    bundle.putString("Thumbnails", list[index].videoInfo!!.thumbnails)
                    val intent = Intent(mActivity, YouTubeActivity::class.java).putExtras(bundle)
                    // CLEAR_TOP with SINGLE_TOP reuses an existing YouTubeActivity on the stack
                    // instead of stacking a new one; request code 7 marks the result when it comes
                    // back.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    mActivity.startActivityForResult(intent, 7)
                }
            }
        }
    }
}
