/*
 * Shows a list of video study-log entries for one mode (1, 2 or 3, taken from the "Mode" argument)
 * and one learning language. onStart calls onRefresh, which asks DataManager for a cached copy and
 * a server copy. Both answers come back through update(), either as VideoStudyLogRes or wrapped in
 * LocalData. They are merged into the shared `list`, re-sorted by setSort using setItem, and drawn
 * by an adapter that holds that same list instance. The language dialog changes `language` and
 * refreshes, the sort dialog changes setItem and re-sorts locally, and tapping a row opens
 * YouTubeActivity, or LoginFragment when there is no user ID.
 */
package lab.italkutalk.fragment.video

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import java.util.Observable

import lab.italkutalk.R
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.adapter.ArraySetAdapter
import lab.italkutalk.adapter.VideoStudyLogAdapter
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.video.VideoStudyLogReq
import lab.italkutalk.data.video.VideoStudyLogRes
import lab.italkutalk.fragment.login.LoginFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.helper.getScreenPixel
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomActionBar
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.listView.XListView

/**
 * Implements the XListView listener so the list view can call onRefresh and onLoadMore on this
 * fragment.
 */
class MyVideoFragment :  ObserverFragment(), XListView.IXListViewListener {
    /**
     * Wraps `list` itself, so every change to `list` must be followed by notifyDataSetChanged,
     * which setSort does.
     */
    private lateinit var adapter: VideoStudyLogAdapter
    /**
     * Index of the chosen sort option within the current mode's option array; 0 by default.
     */
    var setItem :Int = 0
    /**
     * onRefresh resets this to 0; while it is 0 a response replaces the list, otherwise it can
     * only be appended.
     */
    var skip :Int = 0
    /**
     * Sent with every request, and responses whose result.mode differs are ignored.
     */
    var mode :Int = 2
    /**
     * Its contents are replaced in place rather than reassigned, because the adapter keeps this
     * reference.
     */
    val list = ArrayList<VideoStudyLogRes.List>()
    /**
     * Language code in the numbering DataManager uses; it is converted with
     * Method.changeLanguageToNew/Old for the dialog rows.
     */
    var language = 2
    private val languages = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Keeps the default of 2 when the argument is absent.
            mode = it.getInt("Mode", mode)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_video, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after the view exists, and before onStart, so `language` is loaded from preferences
        // before the first refresh.
        init()
        setActionBar()
        setListener()
        initList()
    }

    override fun onStart() {
        super.onStart()

        // Every start reloads, so returning from YouTubeActivity shows updated data.
        onRefresh()
    }

    override fun update(o: Observable?, arg: Any?) {
        when(arg){

            is VideoStudyLogRes->{
                mActivity?.runOnUiThread {
                    // A response is used only if it matches the current mode and language, so an
                    // answer for a language that was switched away from is dropped; status 1
                    // instead asks DataManager for a guest key.
                    if (arg.status == 0 && arg.result.mode == mode && arg.result.language == language){
                        if (skip == 0) {
                            var refresh = false
                            // If the first videoID changed, the list scrolls back to the top; post
                            // defers setSelection until after the pending adapter update.
                            if(!(list.isEmpty()) && !(arg.result.list.isEmpty()) && list[0].videoID != arg.result.list[0].videoID)
                                refresh = true
                            list.clear()
                            list.addAll(arg.result.list)
                            if (refresh) view?.findViewById<XListView>(R.id.listView)?.post { view?.findViewById<XListView>(R.id.listView)?.setSelection(0) }
                        } else if (!(list.isEmpty()) && !(arg.result.list.isEmpty()) && list[list.size - 1].videoID == arg.result.list[0].videoID) {
                            list.addAll(arg.result.list.reversed().subList(1, arg.result.list.size))
                        }
                        // Re-sorting after each merge keeps the order matching the selected sort
                        // option, and it also notifies the adapter.
                        setSort(mode,setItem)
                        view?.findViewById<TextView>(R.id.tv_notrecord)?.visibility = if(list.size > 0) View.GONE else View.VISIBLE
                    }else if (arg.status == 1) {
                        DataManager.getInstance().doGuestKey()
                    }
                    // Called for every VideoStudyLogRes, including mismatched or failed ones, so
                    // the list's loading state always ends.
                    view?.findViewById<XListView>(R.id.listView)?.stopAnimating()
                }
            }
            is LocalData ->{
                // The cached copy goes through the same merge rules but does not call
                // stopAnimating; here the match check runs before switching to the UI thread.
                val i = arg.res
                if(i is VideoStudyLogRes ){
                    if (i.status == 0 && i.result.mode == mode && i.result.language == language){
                        mActivity?.runOnUiThread {
                            if (skip == 0) {
                                var refresh = false
                                if(!(list.isEmpty()) && !(i.result.list.isEmpty()) && list[0].videoID != i.result.list[0].videoID)
                                    refresh = true
                                list.clear()
                                list.addAll(i.result.list)
                                if (refresh) view?.findViewById<XListView>(R.id.listView)?.post { view?.findViewById<XListView>(R.id.listView)?.setSelection(0) }
                            } else if (!(list.isEmpty()) && !(i.result.list.isEmpty()) && list[list.size - 1].videoID == i.result.list[0].videoID) {
                                list.addAll(i.result.list.reversed().subList(1, i.result.list.size))
                            }
                            setSort(mode,setItem)
                            view?.findViewById<TextView>(R.id.tv_notrecord)?.visibility = if(list.size > 0) View.GONE else View.VISIBLE
                        }
                    }else if (i.status == 1) {
                        DataManager.getInstance().doGuestKey()
                    }
                }
            }

        }
    }

    override fun onRefresh() {
        skip = 0
        // The cache key joins language and mode, e.g. language 2 and mode 2 give "22"; both this
        // lookup and the request below answer through update().
        DataManager.getInstance().getLocalDataByID(VideoStudyLogRes::class.java, "$language$mode")
        DataManager.getInstance().doVideoStudyLog(
            VideoStudyLogReq(
                mode,
                language,
                "",
                DataManager.getInstance().sp?.language?:"en"
            )
        )
    }

    /**
     * Sends the same request without touching skip, so the reply is handled by whichever branch
     * skip currently selects.
     */
    override fun onLoadMore() {
        DataManager.getInstance().doVideoStudyLog(
            VideoStudyLogReq(
                mode,
                language,
                "",
                DataManager.getInstance().sp?.language?:"en"
            )
        )
    }

    private fun setActionBar(){
        view?.findViewById<CustomActionBar>(R.id.CustomActionBar)?.setTitle(
            when (mode) {
            1 -> {
                getString(R.string.title_video_save)
            }
            2 -> {
                getString(R.string.history)
            }
            3 -> {
                getString(R.string.medal_earned)
            }
            else -> ""
        })
    }

    private fun init(){
        languages.addAll(resources.getStringArray(R.array.languages_for_video_filter))
        // Falls back to 2 when preferences or the value are missing.
        language = DataManager.getInstance().sp?.learningLanguage?:2

        view?.findViewById<TextView>(R.id.tv_notrecord)?.visibility = if(list.size > 0) View.GONE else View.VISIBLE
    }

    private fun initList(){
        // Created only once, so a recreated view reuses the adapter and the list it already holds;
        // requires mActivity to be non-null.
        if(!::adapter.isInitialized) adapter = VideoStudyLogAdapter(mActivity!!,list)
        view?.findViewById<XListView>(R.id.listView)?.adapter = adapter
        view?.findViewById<XListView>(R.id.listView)?.setXListViewListener(this)
        view?.findViewById<XListView>(R.id.listView)?.setOnItemClickListener { _, _, position, _ ->
            val userID = DataManager.getInstance().sp?.userID
            // Without a stored user ID the tap opens login instead of the video.
            if(userID.isNullOrEmpty()) {
                Method.switchTo(mActivity!!,LoginFragment())
            } else {
                // The clicked position is shifted by one before indexing, so the row at position 1
                // maps to list[0].
                val position = position-1
                val isTw = list[position].language == 1
                val l = DataManager.getInstance().sp?.getVideoCaptionMode(
                    "zh-tw",
                    3)
                val isChinese =  l == YouTubeActivity.CaptionMode.Tradition.ordinal || l == YouTubeActivity.CaptionMode.TraditionBilingual.ordinal
                // Entries with language 1 use the traditional title when the saved "zh-tw" caption
                // mode (default 3) is Tradition or TraditionBilingual, and titleSimple otherwise;
                // every other language uses title.
                val title = when(isTw to isChinese){
                    true to true -> {
                        list[position].videoInfo.title
                    }
                    true to false -> {
                        list[position].videoInfo.titleSimple
                    }
                    else -> {list[position].videoInfo.title}
                }
                val bundle = Bundle()
                bundle.putString("VideoID",list[position].videoID)
                bundle.putString("VideoURL",list[position].videoInfo.videourl)
                bundle.putString("VideoTitle",title)
                bundle.putString("Thumbnails",list[position].videoInfo.thumbnails)
                bundle.putInt("Mode",mode)
                // Request code 7 identifies this launch in the activity's result handling.
                mActivity?.startActivityForResult(Intent(mActivity!!,
                    YouTubeActivity::class.java).putExtras(bundle),7)
            }
        }
    }

    private fun setListener(){
        view?.findViewById<LinearLayout>(R.id.ll_language)?.setOnClickListener {
                showSetLanguageDialog()
        }
        view?.findViewById<LinearLayout>(R.id.ll_sort)?.setOnClickListener {
            showSetSortDialog()
        }
    }

    private fun showSetLanguageDialog(){
        val view = DialogManager.getInstance().showCustom(mActivity!!,R.layout.dialog_eternal_set,false)
        // A null dialog view means nothing is shown and no listener is set.
        if (view != null) {
            val ls = view.findViewById<ListView>(R.id.ls)
            val tv_title = view.findViewById<TextView>(R.id.tv_title)
            val list = resources.getStringArray(R.array.languages_for_video_filter)
            // Converts the stored code to a 0-based row; onClick reverses this with
            // changeLanguageToOld(position + 1).
            val position = Method.changeLanguageToNew(language)-1
            tv_title.text = getString(R.string.language)
            val setAdapter = ArraySetAdapter(mActivity!!, list ,Method.changeLanguageToNew(language)-1)
            setAdapter.setEternalSetAdapterListener(object : ArraySetAdapter.ArraySetAdapterListener{
                override fun onClick(position: Int) {
                    DialogManager.getInstance().cancelDialog()
                    val newChange = Method.changeLanguageToOld(position+1)
                    // Picking the current language only closes the dialog and does not reload.
                    if(language == newChange) return
                    language = newChange
                    onRefresh()
                }
            })
            ls.adapter = setAdapter
            ls.setSelection(position)
            setAdapter.notifyDataSetChanged()
            // With more than five rows, the list height is capped at 5.5 rows measured from the
            // first row at screen width, e.g. a 48 px row gives 264 px.
            if(setAdapter.count>5){
                val listItem = setAdapter.getView(0,null,ls)
                listItem.measure(MeasureSpec.makeMeasureSpec(getScreenPixel(mActivity!!).first,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED))
                val totalHeight = (listItem.measuredHeight * 5.5).toInt()
                ls.layoutParams.height = totalHeight
            }

        }
    }

    private fun showSetSortDialog(){
        val list :Array<String>
        // Modes 1 and 2 share one option array and mode 3 uses another; any other mode opens no
        // dialog.
        when(mode){
            1,2-> list = resources.getStringArray(R.array.study_log_list1)
            3-> list = resources.getStringArray(R.array.study_log_list2)
            else -> return
        }
        val view = DialogManager.getInstance().showCustom(mActivity!!,R.layout.dialog_eternal_set,false)
        if (view != null) {
            val ls = view.findViewById<ListView>(R.id.ls)
            val position = setItem
            val setAdapter = ArraySetAdapter(mActivity!!, list ,setItem)
            setAdapter.setEternalSetAdapterListener(object : ArraySetAdapter.ArraySetAdapterListener{
                override fun onClick(position: Int) {
                    DialogManager.getInstance().cancelDialog()
                    // Sorting only reorders the loaded entries and sends no request.
                    setItem = position
                    setSort(mode,setItem)
                }
            })
            ls.adapter = setAdapter
            ls.setSelection(position)
            setAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Builds a sorted copy, then refills `list` in place and notifies the adapter; if mode or
     * position matches no branch, the copy stays empty and the list is cleared.
     */
    fun setSort(mode : Int,position : Int){
        val list = ArrayList<VideoStudyLogRes.List>()
        when(mode){
            1 -> {
                when (position) {
                    //新到舊
                    0 -> {
                        // sortedBy is ascending and stable; reversed turns it descending, so
                        // entries with equal values also end up in reverse order.
                        list.addAll(this.list.sortedBy {it.saveTime}.reversed())
                    }
                    //舊到新
                    1 -> {
                        list.addAll(this.list.sortedBy {it.saveTime})
                    }
                    // Positions 2 and 3 sort by practiceRate ascending and descending, the same
                    // for modes 1 and 2.
                    2 -> {
                        list.addAll(this.list.sortedBy {it.videoInfo.practiceRate})
                    }
                    3 -> {
                        list.addAll(this.list.sortedBy {it.videoInfo.practiceRate}.reversed())
                    }
                }
            }
            2 -> {
                //最近到越久
                when (position) {
                    0 -> {
                        // History order uses latestSeen, most recent first at position 0.
                        list.addAll(this.list.sortedBy {it.latestSeen}.reversed())
                    }
                    //越久到最近
                    1 -> {
                        list.addAll(this.list.sortedBy {it.latestSeen})
                    }
                    2 -> {
                        list.addAll(this.list.sortedBy {it.videoInfo.practiceRate})
                    }
                    3 -> {
                        list.addAll(this.list.sortedBy {it.videoInfo.practiceRate}.reversed())
                    }
                }
            }
            3 -> {
                when (position) {
                    //新到舊
                    0 -> {
                        // Medal entries sort by getMedalTime, and only positions 0 and 1 are
                        // handled.
                        list.addAll(this.list.sortedBy { it.getMedalTime }.reversed())
                    }
                    //舊到新
                    1 -> {
                        list.addAll(this.list.sortedBy { it.getMedalTime })
                    }
                }
            }
        }
        // Copying back into the same instance keeps the adapter and update() working on one list.
        this.list.clear()
        this.list.addAll(list)
        adapter.notifyDataSetChanged()
    }
}
