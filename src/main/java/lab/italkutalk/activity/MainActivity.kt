/*
 * Hosts the app's four main pages in a swipeable pager tied to a bottom navigation bar, and sends
 * incoming notifications, share intents, class-clock launches and deep links to the right screen.
 * DataManager responses arrive through the observer callback update(), which refreshes unread
 * badges, enables paging after sign-in, restarts the app on logout, and reconciles locally queued
 * chat messages, pending friend requests and purchase orders with the server. setActionBar is the
 * common refresh path: page selection, an emptied back stack, onRestart and startup all call it,
 * and it refreshes only the page at viewPagerPosition. onCreate must build the adapter before
 * onNewIntent, setActionBar or onActivityResult read adapter.fragments. Back handling and TTS
 * results inspect the topmost fragment and skip Glide's request-manager fragment.
 */
package lab.italkutalk.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.manager.SupportRequestManagerFragment
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.iosParameters
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.dynamiclinks.ktx.socialMetaTagParameters
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson

import java.util.Observable

import kotlinx.android.synthetic.main.activity_main.*

import lab.italkutalk.R
import lab.italkutalk.adapter.ViewPagerAdapter
import lab.italkutalk.data.BaseRespond
import lab.italkutalk.data.GuestKeyRes
import lab.italkutalk.data.NotifyMsg
import lab.italkutalk.data.chatRoom.ChatRoomMsgCheckRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgSendReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgSendRes
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.exception.ExceptionLogRes
import lab.italkutalk.data.inAppPay.InAppPayMemberReq
import lab.italkutalk.data.inAppPay.InAppPayOrderCheckReq
import lab.italkutalk.data.inAppPay.InAppPayOrderCheckRes
import lab.italkutalk.data.inAppPay.InAppPayOrderCreateReq
import lab.italkutalk.data.inAppPay.InAppPayOrderCreateRes
import lab.italkutalk.data.inAppPay.InAppPayTestFlightRes
import lab.italkutalk.data.leaderboard.LeaderboardCountryPeopleRes
import lab.italkutalk.data.leaderboard.LeaderboardCountryRes
import lab.italkutalk.data.partner.PartnerDetailRes
import lab.italkutalk.data.register.SupplyInfoRes
import lab.italkutalk.data.social.SocialUserEditReq
import lab.italkutalk.data.social.SocialUserEditRes
import lab.italkutalk.data.user.LogoutRes
import lab.italkutalk.data.user.NotifyDeleteRes
import lab.italkutalk.data.user.SignInRes
import lab.italkutalk.data.user.UnReadNotifyRes
import lab.italkutalk.data.user.UserInfoReq
import lab.italkutalk.data.user.UserInfoRes
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomFragment
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomListFragment
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomTransitTagFragment
import lab.italkutalk.fragment.chat.social.AddFriendFragment
import lab.italkutalk.fragment.chat.social.FriendFragment
import lab.italkutalk.fragment.chat.social.QrCodeFragment
import lab.italkutalk.fragment.chat.social.SocialListFragment
import lab.italkutalk.fragment.information.InformationFragment
import lab.italkutalk.fragment.login.LoginFragment
import lab.italkutalk.fragment.login.ResetPasswordFragment
import lab.italkutalk.fragment.login.register.SupplyInfoFragment
import lab.italkutalk.fragment.more.SettingFragment
import lab.italkutalk.fragment.other.ObserverFragment
import lab.italkutalk.fragment.partner.PartnerApplyFragment
import lab.italkutalk.fragment.partner.PartnerFragment
import lab.italkutalk.fragment.partner.PartnerInfoEditFragment
import lab.italkutalk.fragment.partner.leaderboard.CountryPeopleFragment
import lab.italkutalk.fragment.partner.leaderboard.LeaderBoardFragment
import lab.italkutalk.fragment.video.VideoListFragment
import lab.italkutalk.fragment.video.study.DictionaryFragment
import lab.italkutalk.fragment.video.study.PracticeTextFragment
import lab.italkutalk.fragment.video.study.PracticeVoiceFragment
import lab.italkutalk.fragment.video.study.VocabularyListFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.CustomViewPager
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.navigationView.NavigationView

class MainActivity : BaseActivity() {

    /**
     * Set from the "Restart" extra or by setRestart. When true, onCreate skips initDataStore and
     * onDestroy skips closeDatabase. The logout branch of update sets it before reStartApp, so the
     * outgoing instance does not close the database.
     */
    private var isRestart = false
    private lateinit var adapter: ViewPagerAdapter
    /**
     * The order must match the navigation items added in onCreate and the indexes setActionBar
     * casts: 0 video list, 1 partner, 2 chat list, 3 information. Reordering one without the
     * others breaks those casts.
     */
    private val fragments = arrayOf<Fragment>(
        VideoListFragment(), PartnerFragment(), ChatRoomListFragment(),
        InformationFragment()
    )

    /**
     * Updated only in onPageSelected; setActionBar switches on it to decide which page to refresh.
     */
    var viewPagerPosition = 0
    /**
     * Holds the errorReason of the last successful ExceptionLogRes. The dynamic-link failure
     * listener skips posting a new log when the exception text equals this value.
     */
    private var errorString = ""
    /**
     * Stored by installTtsLanguage just before it launches the TTS install activity with request
     * code 11, and read back in onActivityResult to speak again in that language.
     */
    private var ttsLanguage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // A missing extra counts as false, so a normal launch initializes the data store.
        isRestart = intent.extras?.getBoolean("Restart") ?: false
        if (!isRestart) DataManager.getInstance().initDataStore(this)

        // These run on every creation, including restarts. They resend queued chat messages and
        // query the in-app pay member state.
        DataManager.getInstance().let {
            it.setMessageResend()
            it.doInAppPayMember(InAppPayMemberReq(false))
        }

        adapter = ViewPagerAdapter(fragments, supportFragmentManager)
        viewPager.adapter = adapter
        // With four pages and a limit of 3, every other page is within range of any selected page,
        // so each page's view stays created once built.
        viewPager.offscreenPageLimit = 3
        // Only a signed-in user (non-empty userID) can swipe. update turns paging on after a
        // successful SupplyInfoRes or SignInRes.
        viewPager.isPagingEnabled = !DataManager.getInstance().sp?.userID.isNullOrEmpty()
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) = Unit
            override fun onPageScrolled(
                position: Int, positionOffset: Float, positionOffsetPixels: Int
            ) = Unit

            override fun onPageSelected(position: Int) {
                viewPagerPosition = position
                navigationView.setPosition(position)
                // While a fragment is stacked over the pager the refresh is skipped; the
                // back-stack listener below runs it once the stack empties.
                if (supportFragmentManager.backStackEntryCount < 1) setActionBar()
            }

        })
        navigationView.addItem(R.drawable.nb_video, R.drawable.nb_video_choose)
        navigationView.addItem(R.drawable.nb_partner, R.drawable.nb_partner_choose)
        navigationView.addItem(R.drawable.nb_chat, R.drawable.nb_chat_choose)
        navigationView.addItem(R.drawable.nb_more, R.drawable.nb_more_choose)
        navigationView.setNavigationListener(object : NavigationView.NavigationListener {
            // Guests (null or empty userID) can only land on page 0. Tapping item 1 opens
            // CountryPeopleFragment, and items 2 or 3 open LoginFragment. The pager does not move
            // in those cases.
            override fun onItemChange(position: Int) {
                val userID = DataManager.getInstance().sp?.userID
                if (userID.isNullOrEmpty() && position != 0) {
                    val fragment: ObserverFragment =
                        if (position == 1) CountryPeopleFragment() else LoginFragment()
                    Method.switchTo(this@MainActivity, fragment)
                } else {
                    viewPager.setCurrentItem(position, false)
                }
            }
        })

        supportFragmentManager.addOnBackStackChangedListener(
            object : FragmentManager.OnBackStackChangedListener {
                // Fires on every push and pop, but acts only when the last entry is gone. It then
                // clears notifyID, refreshes unread counts for a signed-in user and refreshes the
                // visible page.
                override fun onBackStackChanged() {
                    if (supportFragmentManager.backStackEntryCount < 1) {
                        DataManager.getInstance().notifyID = ""
                        DataManager.getInstance().sp?.userID?.let {
                            if (it.isNotEmpty()) DataManager.getInstance().doUnReadNotify()
                        }
                        setActionBar()
                    }
                }
            })

        val userID = DataManager.getInstance().sp?.userID
        // A guest first needs a guest key. The GuestKeyRes branch of update stores it and calls
        // onRestart, which runs setActionBar, and page 0 then finds a non-empty accessKey.
        if (userID.isNullOrEmpty()) {
            DataManager.getInstance().doGuestKey()
        } else {
            // Cached unread counts are loaded first, then fresh counts and user info are
            // requested.
            DataManager.getInstance().getLocalData(UnReadNotifyRes::class.java)
            DataManager.getInstance().doUnReadNotify()
            DataManager.getInstance().doUserInfo(UserInfoReq())
        }

        // Routes the launch intent through the same handling as intents delivered later.
        onNewIntent(getIntent())
        setClassClock()
        checkOrder()
        addFriend()

        // Only a launch without extras refreshes the current page here.
        if (intent?.extras == null) setActionBar()
    }

    /**
     * Also called directly from update after a guest key arrives. The body repeats the root-level
     * refresh from the back-stack listener.
     */
    override fun onRestart() {
        super.onRestart()
        if (supportFragmentManager.backStackEntryCount < 1) {
            DataManager.getInstance().notifyID = ""
            setActionBar()
            DataManager.getInstance().sp?.userID?.let {
                if (it.isNotEmpty()) DataManager.getInstance().doUnReadNotify()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!isRestart) DataManager.getInstance().closeDatabase()
    }

    /**
     * Dispatches on the runtime type of the notified object. Most branches act only on status 0;
     * the UserInfoRes branch instead reacts to status 17.
     */
    override fun update(o: Observable?, arg: Any?) {
        super.update(o, arg)
        if (arg is GuestKeyRes) {
            if (arg.status == 0) {
                DataManager.getInstance().sp?.accessKey = arg.guestKey
                // onRestart is invoked directly so the page refresh runs with the newly stored
                // access key.
                runOnUiThread { onRestart() }
            }
        } else if (arg is SupplyInfoRes || arg is SignInRes) {
            // Both response types are checked as BaseRespond to read status.
            if (arg is BaseRespond && arg.status == 0) viewPager.isPagingEnabled = true
        } else if (arg is LogoutRes) {
            DialogManager.getInstance().cancelLoading()
            // Logout sequence: clear preferences, notifications and alarms, and mark this instance
            // as restarting so onDestroy keeps the database open, then relaunch.
            DataManager.getInstance().sp?.clear()
            cleanNotification()
            cancelAlarm()
            setRestart(true)
            reStartApp()
        } else if (arg is UnReadNotifyRes) {
            if (arg.status == 0 && arg.result != null) {
                // When the server flags the first update, cached local data is cleared before the
                // badges are set.
                if (arg.result.isFirstUpdate) DataManager.getInstance().cleanLocalData(true)
                runOnUiThread {
                    // Badge indexes follow the navigation items: 3 is the information tab and 2 is
                    // the chat tab.
                    navigationView.setNotify(
                        3, arg.result.notify
                    )
                    navigationView.setNotify(
                        2, arg.result.chatRoom
                    )
                }
            }
        } else if (arg is NotifyDeleteRes) {
            DataManager.getInstance().doUnReadNotify()
        } else if (arg is NotifyMsg) {
            when (arg.mode) {
                // For these modes the unread counts are refreshed at once only when no fragment is
                // stacked. Otherwise the back-stack listener refreshes them on return.
                101, 201, 202, 203, 204, 303, 501 -> {
                    if (supportFragmentManager.backStackEntryCount < 1) {
                        DataManager.getInstance().doUnReadNotify()
                    }
                }
            }
        } else if (arg is UserInfoRes) {
            // Status 17 with a result opens SettingFragment with IsFillInAgain, but only at the
            // root. onBackPressed then refuses to leave that screen.
            if (arg.status == 17 && arg.result != null) {
                if (supportFragmentManager.backStackEntryCount == 0) {
                    val bundle = Bundle()
                    bundle.putBoolean("IsFillInAgain", true)
                    Method.switchTo(this, SettingFragment(), bundle)
                }
            }
        } else if (arg is ChatRoomMsgSendRes) {
            if (arg.status == 0) {
                runOnUiThread {
                    arg.result?.let {
                        if (it.roomID != null) {
                            // A confirmed send removes the message from the resend queue. The key
                            // is the room, the hash converted to Long, and the text.
                            DataManager.getInstance().deleteResendMessage(
                                it.roomID, it.hash.toLong(), it.message
                            )
                        }
                    }
                }
            }
        } else if (arg is ChatRoomMsgSendReq) {
            // An echoed send request marks the matching queued message's status true. The key is
            // room, hash and text.
            runOnUiThread {
                DataManager.getInstance().updateMessageStatus(
                    arg.roomID, arg.hash.toLong(), arg.message, true
                )
            }
        } else if (arg is ChatRoomMsgCheckRes) {
            // Each message the server reports as sent is removed from the resend queue. Here the
            // key uses sendTime instead of the hash.
            if (arg.status == 0) {
                runOnUiThread {
                    arg.result?.let {
                        it.message?.let { list ->
                            list.forEach { message ->
                                if (message.isSended) {
                                    DataManager.getInstance().deleteResendMessage(
                                        arg.result.roomID, message.sendTime.toLong(), message.content
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } else if (arg is SocialUserEditRes) {
            if (arg.status == 0) {
                runOnUiThread {
                    arg.result?.let {
                        // friendStatus 1 removes that user from the locally stored pending-friend
                        // list that addFriend replays.
                        if (it.friendStatus == 1) {
                            val userID = arg.result.userID
                            Method.logE("delete", "$userID")
                            DataManager.getInstance().deleteFriend(userID)
                        }
                    }
                }
            }
        } else if (arg is InAppPayTestFlightRes) {
            if (arg.status == 0) {
                runOnUiThread {
                    Method.logE("isAllow", "${arg.result.isAndroid}")
                    // Stored flag read by the ad row in showLogoutDialog.
                    DataManager.getInstance().sp?.adAllow = arg.result.isAndroid
                }
            }
        } else if (arg is InAppPayOrderCreateRes) {
            if (arg.status == 0) {
                runOnUiThread {
                    // Second step of the order flow: mark the order as created locally, then
                    // immediately ask the server to check it by purchase token.
                    DataManager.getInstance().updateOrder(
                        true, arg.result.goodsID, arg.result.androidParams.purchaseToken
                    )

                    val req = InAppPayOrderCheckReq(arg.result.androidParams.purchaseToken)
                    DataManager.getInstance().doInAppPayOrderCheck(req)
                }
            }
        } else if (arg is InAppPayOrderCheckRes) {
            if (arg.status == 0) {
                runOnUiThread {
                    // Final step: a successful check deletes the local order. Until then
                    // checkOrder resends it on every launch.
                    DataManager.getInstance().deleteOrder(
                        arg.result.goodsID, arg.result.purchaseToken
                    )
                }
            }
        } else if (arg is ExceptionLogRes) {
            if (arg.status == 0) {
                runOnUiThread { errorString = arg.result.errorReason }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored entirely, including the pending-friend replay.
        if (resultCode != Activity.RESULT_OK) return
        // Each OK result retries any friend requests still stored locally.
        addFriend()

        when (requestCode) {
            // Request 7 comes from YouTubeActivity launches. The returned practice rate is pushed
            // into the video list page, defaulting to an empty ID and 0.
            7 -> {
                if (data == null || data.extras == null) return
                val bundle = data.extras
                if (adapter.fragments.isNotEmpty()) {
                    val videoListFragment = adapter.fragments[0] as? VideoListFragment
                    videoListFragment?.updateVideoPracticeRate(
                        bundle?.getString("VideoID") ?: "",
                        bundle?.getInt("PracticeRate") ?: 0
                    )
                }
            }
            // Request 8 comes from the InAppPayActivity launched by the leave dialog; it returns
            // the user to the first page.
            8 -> setPage(0)
            // Request 11 follows the TTS data install. The top fragment speaks again with the
            // stored language and empty text, passing 1f for ChatRoomFragment and 0.8f for the
            // study fragments.
            11 -> {
                val fm = supportFragmentManager
                val fragment =
                    if (fm.fragments[fm.fragments.size - 1] is SupportRequestManagerFragment) {
                        fm.fragments[fm.fragments.size - 2]
                    } else {
                        fm.fragments[fm.fragments.size - 1]
                    }
                if (fragment is ChatRoomFragment) {
                    fragment.speakText(ttsLanguage, "", 1f, true)
                } else if (fragment is DictionaryFragment) {
                    fragment.speakText(ttsLanguage, "", 0.8f, true)
                } else if (fragment is PracticeTextFragment) {
                    fragment.speakText(ttsLanguage, "", 0.8f, true)
                } else if (fragment is PracticeVoiceFragment) {
                    fragment.speakText(ttsLanguage, "", 0.8f, true)
                } else if (fragment is VocabularyListFragment) {
                    fragment.speakText(ttsLanguage, "", 0.8f, true)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return

        // Deep links are resolved asynchronously for every intent, independently of the extras
        // handling below.
        handleDynamicLink(intent)
        // The "result" extra carries a NotifyMsg serialized as JSON.
        if (intent.extras?.getString("result") != null) {
            val extras = intent.extras ?: return
            val json = extras.getString("result")
            val notifyMsg = Gson().fromJson(json, NotifyMsg::class.java)
            when (notifyMsg.mode) {
                // Example: mode 101 opens the chat room at once. After 1000 ms setPage(2, 0) runs;
                // sub 0 matches no case, so the pager moves to page 2 another 250 ms later, and
                // onPageSelected syncs the navigation bar.
                101 -> {
                    val bundle = Bundle()
                    bundle.putString("RoomID", notifyMsg.roomID)
                    bundle.putInt("RoomType", notifyMsg.roomType)
                    Method.switchTo(this, ChatRoomFragment(), bundle, true)
                    Handler().postDelayed({ setPage(2, 0) }, 1000)
                }
                105 -> {
                    // All notification extras are forwarded unchanged to CallingActivity in a new
                    // task. This local intent shadows the parameter.
                    val intent = Intent(this, CallingActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent.putExtras(extras))
                }
                201 -> {
                    val bundle = Bundle()
                    bundle.putString("TargetID", notifyMsg.triggerID)
                }
                202, 203, 204 -> {
                }
                302, 303 -> {
                    val bundle = Bundle()
                    bundle.putString("VideoID", notifyMsg.videoID)
                    bundle.putString("VideoURL", notifyMsg.videoUrl)
                    bundle.putString("MsgUID", notifyMsg.parentUID)
                    bundle.putString("VideoTitle", notifyMsg.videoTitle)
                    bundle.putString("Thumbnails", notifyMsg.thumbnails)
                    // Request code 7 makes the returned practice rate update the video list.
                    startActivityForResult(
                        Intent(this, YouTubeActivity::class.java).putExtras(bundle), 7
                    )
                }
                501, 502, 503, 504, 505 -> {
                    // These modes show the partner page after a 1000 ms delay.
                    Handler().postDelayed({ setPage(1) }, 1000)
                }
                601 -> {
                    val bundle = Bundle()
                    bundle.putInt("Mode", 1)
                    // Mode 1 is passed to the leaderboard before switching to the partner page.
                    Method.switchTo(this, LeaderBoardFragment(), bundle, true)
                    Handler().postDelayed({ setPage(1) }, 1000)
                }
                602 -> {
                    Method.switchTo(this, CountryPeopleFragment(), null, true)
                    Handler().postDelayed({ setPage(1) }, 1000)
                }
            }
        } else {
            // A ClassClock bundle is tagged RoomType 3. The chat tab is selected before the room
            // fragment is pushed.
            if (intent.extras?.getBundle("ClassClock") != null) {
                val bundle = intent.extras?.getBundle("ClassClock")
                bundle?.putInt("RoomType", 3)

                setPage(2, 0)
                Method.switchTo(this, ChatRoomFragment(), bundle)
            } else if (intent.action == Intent.ACTION_SEND) {
                // A share is dropped when its clip data exists but is empty, or when it has no
                // MIME type.
                if (intent.clipData != null && intent.clipData.itemCount == 0) return
                val mimeType = intent.type ?: return
                if (DataManager.getInstance().sp?.userID.isNullOrEmpty()) {
                    // Guests are sent to login instead. This variant of switchTo allows state
                    // loss.
                    Method.switchToAllowingStateLoss(this, LoginFragment())
                } else {
                    val data = intent.clipData?.getItemAt(0)
                    // Image MIME types become item type 2 with the URI string, and text types
                    // become type 1 with the text. Any other type ends handling with no screen
                    // change.
                    val pair =
                        if (mimeType.contains("image/")) Pair(2, "${data?.uri}")
                        else if (mimeType.contains("text/")) Pair(1, "${data?.text}")
                        else return

                    val bundle = Bundle()
                    bundle.putInt("ItemType", pair.first)
                    bundle.putString("ItemData", pair.second)
                    bundle.putBoolean("HasItem", true)
                    // The shared item is handed to ChatRoomTransitTagFragment, and the chat tab is
                    // shown underneath.
                    Method.switchTo(this, ChatRoomTransitTagFragment(), bundle, true)
                    setPage(2, 0)
                }
            }
        }
    }

    /**
     * With a back stack, the top fragment decides what back does. ResetPasswordFragment and
     * SupplyInfoFragment ignore it entirely. At the root, a leave dialog is shown instead of
     * finishing.
     */
    override fun onBackPressed() {
        Method.hideKeyBoard(this)
        val fm = supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            val fragment =
                if (fm.fragments[fm.fragments.size - 1] is SupportRequestManagerFragment) {
                    fm.fragments[fm.fragments.size - 2]
                } else {
                    fm.fragments[fm.fragments.size - 1]
                }
            if (fragment !is ResetPasswordFragment && fragment !is SupplyInfoFragment) {
                // Edit screens: a fill-again SettingFragment blocks with a toast. SettingFragment
                // and PartnerInfoEditFragment pop directly when unchanged and ask otherwise.
                // PartnerApplyFragment always asks.
                if (fragment is SettingFragment || fragment is PartnerApplyFragment || fragment is PartnerInfoEditFragment) {
                    if (fragment is SettingFragment && fragment.isFillInAgain) {
                        Toast.makeText(
                            this, getString(R.string.please_complete_basic_info), Toast.LENGTH_SHORT
                        ).show()
                    } else if (fragment is SettingFragment) {
                        if (!fragment.isDataChange()) {
                            fm.popBackStack()
                        } else {
                            showAskDialog(fragment, fm)
                        }
                    } else if (fragment is PartnerInfoEditFragment) {
                        if (!fragment.isDataChange()) fm.popBackStack() else showAskDialog(fragment, fm)
                    } else {
                        showAskDialog(fragment, fm)
                    }
                } else if (fragment is VocabularyListFragment) {
                    // With pending deletions, leaving requires confirming a message first; the
                    // confirm button closes the dialog and then goes back.
                    if (fragment.hasDeleteList) {
                        val msg = getString(R.string.collect_disappear_leave_msg)
                        val f = DialogManager.getInstance().showMessage(this, msg, true)
                        f?.setOnClickListener {
                            DialogManager.getInstance().cancelDialog()
                            super.onBackPressed()
                        }
                    } else {
                        super.onBackPressed()
                    }
                } else if (fragment is ChatRoomFragment) {
                    // Room statuses 1, 2 and 3 close an open sub-view rather than leaving the
                    // room. Any other status leaves normally.
                    when (fragment.roomStatus) {
                        1 -> fragment.searchFragClose()
                        2 -> fragment.closeTexture()
                        3 -> fragment.closeTransmit()
                        else -> super.onBackPressed()
                    }
                } else if (fragment is SocialListFragment) {
                    Method.hideKeyBoard(this)
                    super.onBackPressed()
                } else {
                    super.onBackPressed()
                }
            }
        } else {
            showLogoutDialog()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Levels below 60 trigger a GC request and a log line; higher levels only reach the
        // superclass.
        if (level < 60) {
            System.gc()
            Method.logE("MainActivity", "LowMemory")
        }
    }

    /**
     * Page 2 with a sub value first pushes a sub screen: 1 and 2 open FriendFragment with Mode 0
     * or 1, 3 opens AddFriendFragment, 4 opens QrCodeFragment, and any other value pushes nothing.
     * The tab switch then follows 250 ms later. Without a sub, the pager and navigation bar switch
     * immediately.
     */
    fun setPage(position: Int, sub: Int? = null) {
        if (position == 2 && sub != null) {
            when (sub) {
                1 -> {
                    val bundle = Bundle()
                    bundle.putInt("Mode", 0)
                    Method.switchTo(this, FriendFragment(), bundle)
                }
                2 -> {
                    val bundle = Bundle()
                    bundle.putInt("Mode", 1)
                    Method.switchTo(this, FriendFragment(), bundle)
                }
                3 -> Method.switchTo(this, AddFriendFragment())
                4 -> Method.switchTo(this, QrCodeFragment())
            }
            Handler().postDelayed({ viewPager.setCurrentItem(position, false) }, 250)
        } else {
            viewPager.setCurrentItem(position, false)
            navigationView.setPosition(position)
        }
    }

    /**
     * Reloads the video list page by calling onRefresh and then init, provided the adapter holds
     * fragments.
     */
    fun doVideoList() {
        if (adapter.fragments.isNotEmpty()) {
            val fragment = adapter.fragments[0] as? VideoListFragment
            fragment?.onRefresh()
            fragment?.init()
        }
    }

    /**
     * Asks before leaving for the system TTS data installer. The yes button stores the language
     * for the request-11 result. A failure to start the installer, such as no handling activity,
     * is shown as a toast.
     */
    fun installTtsLanguage(language: String) {
        Method.logE("DialogManager", "click")
        val gotoInstall = getString(R.string.tts_goto_install)
        val view = DialogManager.getInstance().showMessage(this, gotoInstall, true)
        val btnYes = view?.findViewById<TextView>(R.id.tv_yes)
        val btnNo = view?.findViewById<TextView>(R.id.tv_no)
        btnYes?.setOnClickListener {
            try {
                DialogManager.getInstance().dismissAll()
                ttsLanguage = language
                val installIntent = Intent()
                installIntent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                startActivityForResult(installIntent, 11)
            } catch (e: Exception) {
                Toast.makeText(this, "${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
        btnNo?.setOnClickListener { DialogManager.getInstance().dismissAll() }
    }

    fun inviteFriend() {
        // The deep link carries the current userID as a query parameter. On the receiving device,
        // the "/addFriend" branch of handleDynamicLink reads that same parameter.
        Firebase.dynamicLinks.shortLinkAsync(2) {
            setLink(Uri.parse(
                "${getString(R.string.Link_URL)}/addFriend?userID=${DataManager.getInstance().sp?.userID}"
            ))
            setDomainUriPrefix(getString(R.string.Link_URL))
            androidParameters(packageName) {
                setFallbackUrl(
                    Uri.parse("https://play.google.com/store/apps/details?id=lab.italkutalk"))
            }
            iosParameters("lab.iTalkuTalk") {
                setAppStoreId("APP_STORE_ID")
            }
            socialMetaTagParameters {
                setTitle(getString(R.string.friend_invitation))
                setDescription(
                    getString(R.string.name_friend_invite, DataManager.getInstance().sp?.name))
                setImageUrl(Uri.parse(DataManager.getInstance().sp?.photo))
            }
        }.addOnSuccessListener { image ->
            val shortLink = image.shortLink
            for (warning in image.warnings) Method.logE("warnings", warning.message ?: "")
            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link))
                putExtra(
                    Intent.EXTRA_TEXT,
                    "${getString(R.string.name_friend_invite, DataManager.getInstance().sp?.name ?: "")}\n${
                        getString(R.string.share_link)
                    } :\n$shortLink"
                )
            }.run {
                startActivity(Intent.createChooser(this, "Share iTalkuTalk Video"))
            }
        }.addOnFailureListener { it.printStackTrace() }
    }

    fun setRestart(mode: Boolean) {
        isRestart = mode
    }

    /**
     * Replays locally stored friend requests for a signed-in user. Each stored ID is sent as
     * SocialUserEditReq(id, 8), except the user's own ID, which is deleted. Example: a guest opens
     * B's invite link, B is stored, and after sign-in the next launch or OK result sends the
     * request. SocialUserEditRes with friendStatus 1 then removes B.
     */
    fun addFriend() {
        DataManager.getInstance().sp?.userID?.takeIf { it.isNotEmpty() }?.let { userID ->
            DataManager.getInstance().getFriend { friends ->
                Method.logE("addfriend", "${friends.size}")
                friends.forEach {
                    if (it.userID != userID) {
                        DataManager.getInstance().doSocialUserEdit(
                            SocialUserEditReq(it.userID, 8)
                        )
                    } else {
                        DataManager.getInstance().deleteFriend(userID)
                    }
                }
            }
        }
    }

    /**
     * Resolves deep links from an intent. A null result or a link without a path is ignored, and
     * unknown paths do nothing.
     */
    @Suppress("DEPRECATION")
    private fun handleDynamicLink(intent: Intent) = FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
        .addOnSuccessListener { data ->
            data?.let {
                val link = data.link ?: return@let
                when (val path = link.path ?: return@let) {
                    "/video" -> {
                        // Video links act only for signed-in users. They refresh the page, open
                        // the player with request 7, clear the back stack, and select page 0 after
                        // 1500 ms.
                        val userID = DataManager.getInstance().sp?.userID
                        if (!userID.isNullOrEmpty()) {
                            setActionBar()
                            val bundle = Bundle().apply {
                                putString("VideoID", link.getQueryParameter("id"))
                                putString("VideoURL", link.getQueryParameter("url"))
                                putString("VideoTitle", link.getQueryParameter("title"))
                                putString("Thumbnails", link.getQueryParameter("thumbnails"))
                            }
                            startActivityForResult(
                                Intent(this, YouTubeActivity::class.java).putExtras(bundle), 7
                            )
                            Handler().postDelayed({ setPage(0) }, 1500)
                            Method.popBackAll(this)
                        }
                    }
                    "/addFriend" -> {
                        // A guest's target is stored for addFriend to replay after sign-in. A
                        // signed-in user sends the request unless the target is themselves, then
                        // sees the chat tab.
                        link.getQueryParameter("userID")?.let { targetID ->
                            val userID = DataManager.getInstance().sp?.userID
                            if (userID.isNullOrEmpty())
                                DataManager.getInstance().addFriend(targetID)
                            else {
                                if (DataManager.getInstance().sp?.userID != targetID) {
                                    DataManager.getInstance().doSocialUserEdit(
                                        SocialUserEditReq(targetID, 8)
                                    )
                                }
                                setPage(2, 0)
                            }
                        }
                    }
                    else -> Unit
                }
            }
        }.addOnFailureListener { e ->
            if (errorString != e.toString()) {
                DataManager.getInstance().doExceptionLog(
                    ExceptionLogReq("MainActivity_Firebase", "$e")
                )
            }
            Method.logE("FirebaseDynamicLinks", e.message ?: "")
        }

    /**
     * Refreshes only the fragment of the current page. The casts rely on the fragments array
     * order.
     */
    internal fun setActionBar() {
        when (viewPagerPosition) {
            0 -> {
                val fragment = adapter.fragments[0] as VideoListFragment
                val accessKey = DataManager.getInstance().sp?.accessKey
                // Page 0 loads nothing until an access key exists, either the guest key or one
                // from sign-in.
                if (!accessKey.isNullOrEmpty()) {
                    fragment.updateVideoList()
                    fragment.setUserData()
                }
            }
            1 -> {
                (adapter.fragments[1] as PartnerFragment).setUserData()
                DataManager.getInstance().doPartnerDetail()
                DataManager.getInstance().getLocalData(LeaderboardCountryPeopleRes::class.java)
                DataManager.getInstance().sp?.userID?.let {
                    DataManager.getInstance().getLocalDataByID(PartnerDetailRes::class.java, it)
                    // The country leaderboard is requested from the network only when no local
                    // copy exists.
                    DataManager.getInstance().hasLocalData(LeaderboardCountryRes::class.java) {
                        if (!it) DataManager.getInstance().doLeaderboardCountry()
                    }
                }
            }
            2 -> {
                (adapter.fragments[2] as ChatRoomListFragment).setUserData()
                (adapter.fragments[2] as ChatRoomListFragment).setData()
            }
            else -> {
                (adapter.fragments[3] as InformationFragment).onRefresh()
                (adapter.fragments[3] as InformationFragment).setUserData()
            }
        }
    }

    /**
     * The class-clock start and end lists are parallel. Each start string becomes a Long alarm
     * paired with the end at the same index. Example: starts ["100","200"] with ends [a, b] give
     * setAlarm(100, a) and setAlarm(200, b). A null list sets nothing.
     */
    private fun setClassClock() {
        DataManager.getInstance().sp?.let {
            DataManager.getInstance().getClassClock(it.userID) { start, end ->
                if (start == null || end == null) return@getClassClock
                var i = 0
                start.forEach { s ->
                    val l = s.toLong()
                    setAlarm(l, end[i])
                    i++
                }
            }
        }
    }

    /**
     * Retries every locally stored purchase. Orders not yet created on the server are sent for
     * creation, and created ones are sent for checking. The update branches then mark each order
     * as created or delete it.
     */
    private fun checkOrder() = DataManager.getInstance().getOrder { tables ->
        tables.forEach { order ->
            if (!order.isOrderCreate) {
                val android = InAppPayOrderCreateReq.AndroidParams(
                    order.purchaseToken, order.purchaseTime, order.orderId, order.sku
                )
                val req = InAppPayOrderCreateReq(
                    order.sku, order.code, order.cost, order.currency, android
                )
                DataManager.getInstance().doInAppPayOrderCreate(req)
            } else {
                val req = InAppPayOrderCheckReq(order.purchaseToken)
                DataManager.getInstance().doInAppPayOrderCheck(req)
            }
        }
    }

    private fun showLogoutDialog() {
        // Nothing is wired up when the dialog view cannot be created.
        val view = DialogManager.getInstance().showCustom(this, R.layout.dialog_logout)
        if (view == null) return

        val ll_rate = view.findViewById<LinearLayout>(R.id.ll_rate)
        val ll_ad = view.findViewById<LinearLayout>(R.id.ll_ad)
        val ll_logout = view.findViewById<LinearLayout>(R.id.ll_logout)
        val tv_logout: TextView = view.findViewById(R.id.tv_logout)
        // Three rows of the shared dialog layout are hidden for this screen.
        for (row in listOf(R.id.ll_review, R.id.ll_direct, R.id.ll_practice)) view.findViewById<View>(row).visibility = View.GONE

        // 登出暫定為離開app
        tv_logout.text = getString(R.string.leave)
        ll_rate.setOnClickListener {
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=lab.italkutalk")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            DialogManager.getInstance().cancelDialog()
        }
        ll_ad.setOnClickListener {

            // Only an explicit false shows the toast. A null adAllow, for example with no
            // preferences loaded, opens the pay screen with request 8.
            if (DataManager.getInstance().sp?.adAllow == false) {
                Toast.makeText(
                    this@MainActivity, getString(R.string.coming_soon), Toast.LENGTH_SHORT
                ).show()
            } else {
                val bundle = Bundle()
                bundle.putInt("AdCount", -1)
                bundle.putInt("TotalCount", 0)
                bundle.putInt("Mode", 0)
                startActivityForResult(
                    Intent(this@MainActivity, InAppPayActivity::class.java).putExtras(bundle), 8
                )
                DialogManager.getInstance().cancelDialog()
            }
        }
        // The leave row finishes the activity without clearing any session data.
        ll_logout.setOnClickListener { finish() }
    }

    /**
     * First button closes the dialog and calls the fragment's saveAll, without popping. Second
     * button discards the edits and pops the back stack.
     */
    private fun showAskDialog(fragment: Fragment, fm: FragmentManager) {
        val pair = DialogManager.getInstance()
            .showMessage2(this, getString(R.string.abandon_edit))

        pair.first?.setOnClickListener {
            DialogManager.getInstance().cancelDialog()
            when (fragment) {
                is SettingFragment -> fragment.saveAll()
                is PartnerApplyFragment -> fragment.saveAll()
                is PartnerInfoEditFragment -> fragment.saveAll()
            }
        }
        pair.second?.setOnClickListener {
            DialogManager.getInstance().cancelDialog()
            fm.popBackStack()
        }
    }
}
