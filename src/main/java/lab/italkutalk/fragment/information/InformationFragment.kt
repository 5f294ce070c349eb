/*
 * Shows the user's notification list together with account shortcuts: the avatar, member badge,
 * language picker, donate, rate and contact. Server data arrives through DataManager as Observer
 * updates, and update() sends each response type to its handler on the UI thread. The notification
 * list and the social list are shared by reference with one NotifyListAdapter. The adapter is
 * redrawn only once both lists have loaded at least once. The skip offset links the paging
 * requests made by onRefresh/onLoadMore to how the NotifyListRes handler either replaces or
 * appends rows.
 */
package lab.italkutalk.fragment.information

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.util.Observable

import kotlinx.android.synthetic.main.fragment_notify.*

import lab.italkutalk.R
import lab.italkutalk.activity.InAppPayActivity
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.activity.YouTubeActivity
import lab.italkutalk.adapter.NotifyListAdapter
import lab.italkutalk.adapter.SystemLanguageAdapter
import lab.italkutalk.data.LocalData
import lab.italkutalk.data.NotifyMsg
import lab.italkutalk.data.inAppPay.InAppPayMemberReq
import lab.italkutalk.data.inAppPay.InAppPayMemberRes
import lab.italkutalk.data.partner.PartnerEternalMatchReq
import lab.italkutalk.data.partner.PartnerEternalMatchRes
import lab.italkutalk.data.social.SocialListReq
import lab.italkutalk.data.social.SocialListRes
import lab.italkutalk.data.social.SocialUserEditReq
import lab.italkutalk.data.user.NotifyDeleteReq
import lab.italkutalk.data.user.NotifyListReq
import lab.italkutalk.data.user.NotifyListRes
import lab.italkutalk.data.user.SystemLanguageReq
import lab.italkutalk.data.user.SystemLanguageRes
import lab.italkutalk.fragment.chat.social.EternalInviteFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.partner.leaderboard.CountryPeopleFragment
import lab.italkutalk.fragment.partner.leaderboard.LeaderBoardTagFragment
import lab.italkutalk.fragment.personal.PersonalTagFragment
import lab.italkutalk.helper.tryFireBaseGetToken
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.listView.XListView

/**
 * Registers as an Observer through ObserverFragment and as the XListView listener, so
 * pull-to-refresh and load-more from the list both end in DataManager requests.
 */
class InformationFragment : ObserverFragment(), XListView.IXListViewListener {
    /**
     * Created once in initList and kept when the view is recreated; lateinit, so deleteItem and
     * the update handlers assume initList has already run.
     */
    private lateinit var adapter: NotifyListAdapter
    /**
     * Paging offset of the last notify request: 0 means the next NotifyListRes replaces the list,
     * any other value means it is appended.
     */
    private var skip = 0
    /**
     * Copied from sp.adAllow in setUserData; while false, the donate row only shows a toast.
     */
    private var isAllow = false
    /**
     * Set from either the fresh or the cached InAppPayMemberRes; it picks the member icon and the
     * Mode extra passed to InAppPayActivity.
     */
    private var isMember = false

    /**
     * Rows shown by the adapter; the adapter holds this same instance, so any change here shows
     * after notifyDataSetChanged.
     */
    val list = ArrayList<NotifyListRes.Result>()
    /**
     * Social entries that the adapter and the click handler search by userID and type (3 and 6 are
     * checked); it is cleared and refilled only by SocialListRes responses whose result mode is 2.
     */
    private var socialList = ArrayList<SocialListRes.Person>()
    /**
     * Tracks whether each of the two lists has loaded yet, so the first adapter redraw waits for
     * both.
     */
    private var dataFinish =
        DataSet()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notify, container, false)
    }

    /**
     * Order matters: init sends the first requests, initList binds the adapter, and setListener
     * needs the synthetic views to be present.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
        initList()
        setListener()
    }

    private fun init() {
        // Starts with the empty-state text visible on a fresh fragment; it is hidden again once
        // the notify handler has rows.
        tv_notrecord?.visibility = if (list.size > 0) View.GONE else View.VISIBLE

        DataManager.getInstance().doSocialList(SocialListReq(2))
        // The cached member state comes back as a LocalData update, so the badge can show before
        // the live answer from doInAppPayMember replaces it.
        DataManager.getInstance()
            .getLocalData2(InAppPayMemberRes::class.java)               // 戴入使用者是否付費
        DataManager.getInstance().doInAppPayMember(InAppPayMemberReq(false)) // 取得使用者是否付費
    }

    private fun setListener() {

        //Personal tag
        img_avatar?.setOnClickListener {
            // Mode 2 is the only argument PersonalTagFragment gets from here.
            val bundle = Bundle()
            bundle.putInt("Mode", 2)
            Method.switchTo(mActivity as AppCompatActivity?, PersonalTagFragment(), bundle)
        }
        ll_system.setOnClickListener {
            DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_system_language)
                ?.let {
                    val gvLanguage = it.findViewById<GridView>(R.id.gv_language)
                    // The grid shows resources' language_list, and its positions must line up with
                    // the code table below.
                    gvLanguage.adapter = SystemLanguageAdapter(
                        mActivity,
                        resources.getStringArray(R.array.language_list)
                    )
                    gvLanguage.onItemClickListener =
                        OnItemClickListener { _, _, position, _ ->
                            DialogManager.getInstance().cancelDialog()
                            DialogManager.getInstance().showLoading(mActivity)
                            tryFireBaseGetToken {
                                // Positions 0–8 map to fixed language codes, and any other
                                // position falls back to "en"; for example, position 4 sends "ko"
                                // along with the index that Method.getLanguageIndex returns for
                                // "ko".
                                val language = when (position) {
                                    0 -> "zh"
                                    1 -> "en"
                                    2 -> "ja"
                                    3 -> "vi"
                                    4 -> "ko"
                                    5 -> "de"
                                    6 -> "fr"
                                    7 -> "es"
                                    8 -> "ru"
                                    else -> "en"
                                }
                                val languageIndex = Method.getLanguageIndex(language)
                                // The first argument is whatever tryFireBaseGetToken passes to its
                                // callback.
                                DataManager.getInstance()
                                    .doSystemLanguage(SystemLanguageReq(it, language, languageIndex))
                            }
                        }
                }
        }

        ll_donate.setOnClickListener {
            if (isAllow) {
                val bundle = Bundle()
                bundle.putInt("AdCount", -1)
                bundle.putInt("TotalCount", 0)
                // A member opens the pay screen in mode 2 and a non-member in mode 0; the result
                // comes back to the activity with request code 8.
                bundle.putInt("Mode", if (isMember) 2 else 0)
                mActivity.startActivityForResult(
                    Intent(mActivity, InAppPayActivity::class.java).putExtras(
                        bundle
                    ),
                    8
                )
            } else
                Toast.makeText(mActivity, getString(R.string.coming_soon), Toast.LENGTH_SHORT)
                    .show()
        }

        ll_rate.setOnClickListener {
            // Goes through doActionViewIntent, so a device with no handler for the URL shows a
            // toast instead of crashing.
            doActionViewIntent("https://play.google.com/store/apps/details?id=lab.italkutalk")
        }

        ll_contact.setOnClickListener {
            showContactDialog()
        }

        tv_read_all.setOnClickListener {
            readAllNotice()
        }
    }

    private fun readAllNotice() {
        // Does nothing while the list is empty or before the adapter exists, so list[0] below
        // always has an element.
        if (list.size > 0 && ::adapter.isInitialized) {
            for (result in list) {
                result.isRead = true
            }
            adapter.notifyDataSetChanged()
            // Every row is marked read on the device, but only one request is sent, carrying the
            // first row's notifyID and the true flag.
            DataManager.getInstance().doNotifyDelete(NotifyDeleteReq(list[0].notifyID, true))
        }
    }

    private fun initList() {
        if (!::adapter.isInitialized) {
            // Cancel and agree callbacks act on rows of mode 201 and 701; rows of any other mode
            // are left alone here.
            adapter =
                NotifyListAdapter(mActivity, socialList, list, object : NotifyListAdapter.MsgListener {
                    override fun onCancel(userID: String, mode: Int) {
                        when (mode) {
                            201 -> {
                                // Rejecting a 201 row sends edit type 3, and accepting it sends
                                // type 1. Either way the matching type-3 social entry is removed
                                // on the device right away, without waiting for a new social list.
                                DataManager.getInstance()
                                    .doSocialUserEdit(SocialUserEditReq(userID, 3))
                                deleteItem(userID, 3)
                            }
                            701 -> {
                                val bundle = Bundle()
                                bundle.putString("UserID", userID)
                                Method.switchTo(
                                    mActivity as AppCompatActivity,
                                    EternalInviteFragment(),
                                    bundle
                                )
                            }
                        }
                    }

                    override fun onAgree(userID: String, mode: Int) {
                        when (mode) {
                            201 -> {
                                DataManager.getInstance()
                                    .doSocialUserEdit(SocialUserEditReq(userID, 1))
                                deleteItem(userID, 3)
                            }
                            701 -> {
                                showBeEternalDialog(userID)
                            }
                        }
                    }
                })
            // The cached notify list is requested only when the adapter is first created, not each
            // time the view is rebuilt.
            DataManager.getInstance().getLocalData(NotifyListRes::class.java)
        }
        listView.setAdapter(adapter)
        listView.setXListViewListener(this)
        // Rows are looked up at position - 1 in list. A position whose index falls past the end of
        // list is ignored.
        listView.setOnItemClickListener(OnItemClickListener { _, _, position, _ ->
            val i = position - 1
            if (list.size <= i) return@OnItemClickListener
            when (list[i].mode) {
                201 -> {
                    // Opens page (2, 3) when socialList still holds a type-3 entry for the row's
                    // user, and page (2, 2) when it does not.
                    if (socialList.any { e -> e.type == 3 && e.userID == list[i].userID }) { // 有
                        (mActivity as MainActivity).setPage(2, 3)
                    } else { // 沒有
                        (mActivity as MainActivity).setPage(2, 2)
                    }
                }
                302, 303 -> {
                    val bundle = Bundle()
                    // Each extra takes the first information entry of its mode (1–5). A missing
                    // entry gives an empty string, and IsTeacher is true only when the mode-3 text
                    // is exactly "1".
                    val result = list[i].content
                    bundle.putString("VideoID", result._id)
                    bundle.putString(
                        "VideoURL",
                        result.informations.filter { e -> e.mode == 1 }.getOrNull(0)?.text ?: ""
                    ) //1 video url
                    bundle.putString(
                        "MsgUID",
                        result.informations.filter { e -> e.mode == 2 }.getOrNull(0)?.text ?: ""
                    ) //2 msg uid
                    bundle.putBoolean(
                        "IsTeacher",
                        result.informations
                            .filter { e -> e.mode == 3 }.getOrNull(0)?.text == "1"
                    ) //3 is teacher
                    bundle.putString(
                        "VideoTitle",
                        result.informations.filter { e -> e.mode == 4 }.getOrNull(0)?.text ?: ""
                    ) //4 title
                    bundle.putString(
                        "Thumbnails",
                        result.informations.filter { e -> e.mode == 5 }.getOrNull(0)?.text ?: ""
                    ) //5 thumbnails
                    // Request code 7 sends YouTubeActivity's result back to the hosting activity,
                    // not to this fragment.
                    mActivity.startActivityForResult(Intent(mActivity, YouTubeActivity::class.java).putExtras(bundle), 7)
                }
                501 -> {
                    (mActivity as MainActivity).setPage(1)
                }
                503 -> {
                    (mActivity as MainActivity).setPage(2, 1)
                }
                601 -> {
                    val bundle = Bundle()
                    bundle.putInt("Mode", 1)
                    Method.switchTo(
                        mActivity as AppCompatActivity?,
                        LeaderBoardTagFragment(),
                        bundle
                    )
                    // The leaderboard fragment is shown first, and the main page switches to page
                    // 1 after 1000 ms on a new Handler.
                    Handler().postDelayed({ (mActivity as MainActivity).setPage(1) }, 1000)
                }
                602 -> {
                    Method.switchTo(
                        mActivity as AppCompatActivity?,
                        CountryPeopleFragment(),
                        null,
                        true
                    )
                    Handler().postDelayed({ (mActivity as MainActivity).setPage(1) }, 1000)
                }
                701 -> {
                    // A type-6 social entry for this user opens the invite screen for them;
                    // without one, it falls back to page (2, 1).
                    if (socialList.any { e -> e.type == 6 && e.userID == list[i].userID }) {
                        val bundle = Bundle()
                        bundle.putString("UserID", list[i].userID)
                        Method.switchTo(
                            mActivity as AppCompatActivity?,
                            EternalInviteFragment(),
                            bundle
                        )
                    } else
                        (mActivity as MainActivity).setPage(2, 1)
                }
                702 -> {
                    (mActivity as MainActivity).setPage(2, 1)
                }
            }
            // Runs for every tapped row, including modes with no branch above: the row is marked
            // read and a delete request is sent for that notifyID alone.
            val result = list[i]
            result.isRead = true
            adapter.notifyDataSetChanged()
            DataManager.getInstance().doNotifyDelete(NotifyDeleteReq(result.notifyID))
        })
    }

    override fun onRefresh() {
        // Setting skip to 0 makes the next NotifyListResponse clear the list and scroll to the
        // top; the social list is fetched again at the same time.
        skip = 0
        DataManager.getInstance().doNotifyList(NotifyListReq(skip))  // 更新此頁
        DataManager.getInstance().doSocialList(SocialListReq(2))
    }

    override fun onLoadMore() {
        // The offset is the number of rows already held; with 20 rows the request uses skip 20 and
        // the response is appended.
        skip = list.size
        DataManager.getInstance().doNotifyList(NotifyListReq(skip))  // 更新此頁
    }

    private fun showBeEternalDialog(targetID: String) {
        // The value the dialog passes back is forwarded as the last field of the match request,
        // with type 2; the type-6 entry for the target is then removed on the device.
        DialogManager.getInstance().showSendPartnerInvite(mActivity) {
            DataManager.getInstance()
                .doPartnerEternalMatch(PartnerEternalMatchReq(targetID, 2, 0, it))
            deleteItem(targetID, 6)
        }
    }

    private fun showRejectEternalDialog(targetID: String) {
        DialogManager.getInstance().showPartnerIgnore(mActivity) {
            // Sends the match request with type 3 and no extra value, then removes the type-6
            // entry in the same way.
            DataManager.getInstance().doPartnerEternalMatch(PartnerEternalMatchReq(targetID, 3, 0))
            deleteItem(targetID, 6)
        }
    }

    private fun deleteItem(userID: String, type: Int) {
        // Removes only the first entry matching both userID and type, and redraws the adapter even
        // when nothing matched; the adapter must already exist.
        val tempPerson = socialList.firstOrNull { it.userID == userID && it.type == type }
        if (tempPerson != null)
            socialList.remove(tempPerson)
        adapter.notifyDataSetChanged()
    }

    /**
     * Observer updates may come off the main thread, so branches that touch views or the shared
     * lists hop to runOnUiThread.
     */
    override fun update(o: Observable?, arg: Any?) {
        when (arg) {
            is NotifyListRes -> {
                mActivity.runOnUiThread {
                    // A failed status or a null results field keeps the list as it was, but the
                    // loading animation below still stops.
                    if (arg.status == 0 && arg.results != null) {
                        if (skip == 0) {
                            list.clear()
                            // The scroll to the top is posted so that it runs after the list has
                            // been replaced.
                            listView?.post(Runnable {
                                listView?.setSelection(0)
                            })
                        }
                        list.addAll(arg.results)
                        // Sets the notify flag first. The adapter is redrawn only when the social
                        // flag is also set, so the first notify batch may wait for the social
                        // list.
                        if (isDataFinish(0))
                            adapter.notifyDataSetChanged()    //刷新列表

                        tv_notrecord?.visibility = if (list.size > 0) View.GONE else View.VISIBLE
                    }
                    listView?.stopAnimating()
                }
            }

            is SocialListRes -> {
                if (arg.status == 0) {
                    mActivity.runOnUiThread {
                        // Only results with mode 2, the mode this fragment requests, replace
                        // socialList.
                        if (arg.result?.mode == 2) {
                            socialList.clear()
                            socialList.addAll(arg.result.list)
                            if (isDataFinish(1))
                                adapter.notifyDataSetChanged()    //刷新列表
                        }
                    }
                }
            }

            is PartnerEternalMatchRes -> {
                if (arg.status == 0) {
                    mActivity.runOnUiThread {
                        // After a successful match request the social list is fetched again, so
                        // the type-6 entries match the server.
                        DataManager.getInstance().doSocialList(SocialListReq(2))
                    }
                }
            }

            is NotifyMsg -> {
                // Only notifications in these mode ranges trigger a refresh, and only while the
                // activity's fragment back stack is empty.
                if (arg.mode in 201..204 || arg.mode in 301..303 || arg.mode in 401..405 || arg.mode in 501..505) {
                    val fm = mActivity.supportFragmentManager
                    if (fm.backStackEntryCount < 1)
                        onRefresh()
                }
            }

            is SystemLanguageRes -> {
                if (arg.status == 0 && arg.result != null) {
                    DialogManager.getInstance().cancelLoading()
                    // The chosen language is stored in sp before the activity is flagged for
                    // restart and the app is restarted.
                    DataManager.getInstance().sp
                        ?.language = arg.result.systemLanguage
                    (mActivity as MainActivity).setRestart(true)
                    mActivity.reStartApp()
                }
            }

            is InAppPayMemberRes -> {
                if (arg.status == 0)
                    mActivity.runOnUiThread {
                        // Same effect as the LocalData branch below, using the live response
                        // instead of the cached one.
                        isMember = arg.result.isMember
                        val memberIcon =
                            if (arg.result.isMember) R.drawable.title_member else R.drawable.title_member_red
                        img_member?.setImageDrawable(resources.getDrawable(memberIcon, null))
                    }
            }

            is LocalData -> {
                // Only a cached InAppPayMemberRes with status 0 is handled here; other cached
                // types are ignored by this branch.
                if (arg.res is InAppPayMemberRes && (arg.res as InAppPayMemberRes).status == 0)
                    mActivity.runOnUiThread {
                        isMember = (arg.res as InAppPayMemberRes).result.isMember
                        val memberIcon =
                            if ((arg.res as InAppPayMemberRes).result.isMember
                            ) R.drawable.title_member else R.drawable.title_member_red
                        img_member?.setImageDrawable(resources.getDrawable(memberIcon, null))
                    }
            }
        }
    }

    /**
     * Mode 0 marks notify as loaded and mode 1 marks social; any other mode only reads the flags.
     * The flags never reset, so after both lists have loaded once, every later call returns true.
     */
    fun isDataFinish(mode: Int): Boolean {
        when (mode) {
            0 -> dataFinish.notify = true
            1 -> dataFinish.social = true
        }
        return dataFinish.notify && dataFinish.social
    }

    /**
     * Reads sp each time it is called; if sp is null, nothing changes. isMember may still be false
     * if no member response has arrived yet.
     */
    fun setUserData() {
        DataManager.getInstance().sp?.let {
            isAllow = it.adAllow
            val memberIcon = if (isMember) R.drawable.title_member else R.drawable.title_member_red
            img_member?.setImageDrawable(resources.getDrawable(memberIcon, null))
            // An empty photo hides the avatar but keeps its space in the layout. Otherwise the
            // image loads asynchronously, with a blue ring for gender 1 and a red ring for every
            // other value.
            if (it.photo.isEmpty())
                img_avatar?.visibility = View.INVISIBLE
            else
                img_avatar?.let { i ->
                    i.visibility = View.VISIBLE
                    AsyncImageLoader.loadImage(img_avatar, it.photo)
                    val imgRing = if (it.gender == 1) R.drawable.ring_blue_small
                    else R.drawable.ring_red_small
                    img_avatar.background = mActivity.getDrawable(imgRing)
                }
        }
    }

    private fun doActionViewIntent(url: String) {
        val rating = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Checking resolveActivity first keeps startActivity from throwing when no app can handle
        // the view intent.
        if (rating.resolveActivity(mActivity.packageManager) != null)
            startActivity(rating)
        else
            Toast.makeText(mActivity, "No application can open it", Toast.LENGTH_SHORT).show()
    }

    private fun showContactDialog() {
        // Each of the four options launches its action and then closes the contact dialog.
        DialogManager.getInstance().showCustom(mActivity, R.layout.dialog_contact)?.let {
            val shareIn = it.findViewById<LinearLayout>(R.id.ll_share)
            val mail = it.findViewById<LinearLayout>(R.id.ll_mail)
            val article = it.findViewById<LinearLayout>(R.id.ll_service_term)
            val fb = it.findViewById<LinearLayout>(R.id.ll_fb)

            shareIn.setOnClickListener {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                // The subject comes from the optional fragment context, and the text holds both
                // store links put into the share_italkutalk_msg format.
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, context?.getString(R.string.share_link))
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    getString(
                        R.string.share_italkutalk_msg,
                        "https://play.google.com/store/apps/details?id=lab.italkutalk",
                        "https://apps.apple.com/tw/app/italkutalk/id1263409577"
                    )
                )
                context?.startActivity(Intent.createChooser(shareIntent, "Share iTalkuTalk"))
                DialogManager.getInstance().cancelDialog()
            }

            mail.setOnClickListener {
                // ACTION_SENDTO with a mailto URI limits the chooser to mail apps.
                val selectorIntent = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", "support@contact.example", null)
                )
                // The subject starts with the user's name from sp, followed by a fixed advice
                // string.
                selectorIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    DataManager.getInstance().sp
                        ?.name + " " + getString(R.string.advice_for_iTalkuTalk)
                )
                selectorIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.write_suggestions))
                startActivity(Intent.createChooser(selectorIntent, "Send email..."))

                DialogManager.getInstance().cancelDialog()
            }

            article.setOnClickListener {
                doActionViewIntent("https://manage.example/services")
                DialogManager.getInstance().cancelDialog()
            }

            fb.setOnClickListener {
                doActionViewIntent(getString(R.string.fans_club_url))
                DialogManager.getInstance().cancelDialog()
            }
        }
    }

    /**
     * Load flags used only by isDataFinish: notify is set by the notify handler and social by the
     * social handler.
     */
    class DataSet(
        var notify: Boolean = false,
        var social: Boolean = false
    )
}
