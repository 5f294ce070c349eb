/*
 * Drives MainActivity under Robolectric against a StandInServer and checks the jobs it runs at
 * start and on new intents: push intents routed by the "mode" in their JSON, unread badges, queued
 * friend requests and pending orders sent at start, the leave dialog, the settings discard prompt,
 * a voice install for text-to-speech, a failed push token reported to the log, and a cold share.
 * Each test signs in a fresh user on the server made in start(), builds the activity, then either
 * idles the main looper or polls with waitFor until the asynchronous DataManager replies have
 * landed. probe() registers an observer on the DataManager that adds every non-null notified
 * argument to seen, and tests then assert on that list. Dialogs are reached through
 * DialogManager.instance.dialog, and started activities through the activity's shadow.
 */
package lab.italkutalk.activity

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.data.exception.ExceptionLogRes
import lab.italkutalk.data.inAppPay.InAppPayMemberRes
import lab.italkutalk.data.inAppPay.InAppPayOrderCheckRes
import lab.italkutalk.data.user.UserInfoReq
import lab.italkutalk.data.user.UserInfoRes
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomFragment
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomSelectFragment
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomTransitTagFragment
import lab.italkutalk.fragment.more.SettingFragment
import lab.italkutalk.fragment.partner.leaderboard.CountryPeopleFragment
import lab.italkutalk.fragment.partner.leaderboard.LeaderBoardFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale
import java.util.Observer
import java.util.concurrent.CopyOnWriteArrayList

/** Start, push routing, leave and TTS jobs of MainActivity that MainActivityTest leaves out. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    /**
     * A new server is made before each test and stopped after it, so no user or room carries over
     * between tests.
     */
    private lateinit var stand: StandInServer
    /**
     * DataManager.instance; the tests call its methods, observe it and read its sp settings
     * directly.
     */
    private val dm = DataManager.instance
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Copy-on-write, so the observer can add while a waitFor lambda iterates the list without a
     * ConcurrentModificationException.
     */
    private val seen = CopyOnWriteArrayList<Any>()

    @Before
    fun start() {
        stand = StandInServer()
        // The default Firebase app is made only once per application, because a second
        // initializeApp for the default app throws.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun pushModesOpenTheirScreens() {
        signIn()
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully
        // shown before any push arrives.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()

        // Friend-request modes open nothing.
        controller.newIntent(push("{\"mode\":202}"))
        // Runs main-looper tasks posted up to 1.1 s ahead, so a delayed screen switch would
        // already have happened before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertNull(top(main))
        // nextStartedActivity takes the intent off the shadow's queue, so each later check sees
        // only what the next push started.
        assertNull(shadowOf(main).nextStartedActivity)

        controller.newIntent(push("{\"mode\":105,\"roomID\":\"r1\",\"RTCstatus\":1}"))
        // Read without idling, so the call screen is started within newIntent itself.
        val call = shadowOf(main).nextStartedActivity
        assertEquals(CallingActivity::class.java.name, call.component?.className)
        // The whole push JSON is handed on in "result", so the room ID appears inside it.
        assertTrue(call.getStringExtra("result")!!.contains("r1"))

        controller.newIntent(push("{\"mode\":302,\"videoID\":\"v1\",\"videoUrl\":\"u\",\"parentUID\":\"m1\"}"))
        // Started for a result with request code 7; videoID and parentUID are passed on as VideoID
        // and MsgUID.
        val video = shadowOf(main).nextStartedActivityForResult
        assertEquals(YouTubeActivity::class.java.name, video.intent.component?.className)
        assertEquals("v1", video.intent.getStringExtra("VideoID"))
        assertEquals("m1", video.intent.getStringExtra("MsgUID"))
        assertEquals(7, video.requestCode)

        controller.newIntent(push("{\"mode\":501}"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        // The pager position is read after the same 1.1 s wait, so the move can be posted with a
        // delay.
        assertEquals(1, main.viewPagerPosition)

        controller.newIntent(push("{\"mode\":601}"))
        shadowOf(Looper.getMainLooper()).idle()
        // idle() commits the pending fragment transaction before the fragment in fl_fragment is
        // read.
        assertEquals(1, (top(main) as LeaderBoardFragment).requireArguments().getInt("Mode"))
        controller.newIntent(push("{\"mode\":602}"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(top(main) is CountryPeopleFragment)
    }

    @Test
    fun signedInStartShowsUnreadBadgesAndCachesTheMemberCheck() {
        val me = signIn()
        val friend = stand.register("friend")
        // The friend edits its relation to me (mode 8), looks up their room (mode 1) and sends one
        // message before the activity exists, so the counts can only come from what the activity
        // fetches at start.
        stand.post("social/user/edit", signedIn(friend).apply { addProperty("targetID", id(me)); addProperty("mode", 8) })
        val roomID = stand.post("chatRoom/search", signedIn(friend).apply { addProperty("targetID", id(me)); addProperty("mode", 1) })
            .get("roomID").asString
        stand.post("chatRoom/msg/send", signedIn(friend).apply {
            addProperty("roomID", roomID); addProperty("hash", "1"); addProperty("type", 0); addProperty("message", "Hi")
        })
        val main = open()

        // Counts arrive asynchronously, so the test polls until both badges are shown.
        waitFor { badge(main, 2).visibility == View.VISIBLE && badge(main, 3).visibility == View.VISIBLE }
        assertEquals("1", badge(main, 2).text.toString())
        assertEquals("1", badge(main, 3).text.toString())
        // Tabs are the children of ll_btn by index; tab 1 has nothing unread, so its badge stays
        // hidden.
        assertEquals(View.GONE, badge(main, 1).visibility)
        // The start's membership check is kept for the next start.
        var cached = false
        // hasLocalData answers through a callback, so the flag is polled.
        dm.hasLocalData(InAppPayMemberRes::class.java) { cached = it }
        waitFor { cached }
    }

    @Test
    fun queuedFriendRequestsAreSentAtStart() {
        val me = signIn()
        val friend = stand.register("friend")
        // Both IDs are queued locally before the activity starts; the wait makes sure both rows
        // are stored first.
        dm.addFriend(id(friend))
        dm.addFriend(id(me))
        waitFor { queued().size == 2 }
        open()

        // The friend is added and its entry removed; the user's own ID is dropped without a request.
        waitFor { queued().isEmpty() }
        // single() fails unless the friend's list has exactly one entry, so the request to the
        // user's own ID added nothing.
        val friends = stand.post("social/list", signedIn(friend).apply { addProperty("mode", 1) }).getAsJsonArray("list")
        assertEquals(id(me), friends.single().asJsonObject.get("userID").asString)
    }

    @Test
    fun pendingOrderIsRetriedAtStartAndKeptWhileTheCheckFails() {
        val me = signIn()
        // Queues one order locally whose purchase token, token-1, is what the server later holds.
        dm.addOrder("sub12.100", "token-1", 5L, "GPA.1234", "sub12.100", 100.0, "TWD")
        waitFor { orders().size == 1 }
        // The observer goes on before open() so that the reply to the check made at start is
        // caught.
        probe()
        open()

        // Created on the server, then the check fails (never paid here), so the order stays for the next start.
        waitFor { seen.any { it is InAppPayOrderCheckRes && it.status == 72 } }
        // The server's order list for the user must hold exactly this one token, so the order was
        // created there at start.
        val stored = stand.post("inapppay/order", signedIn(me)).getAsJsonArray("orderList")
        assertEquals("token-1", stored.single().asJsonObject.get("purchaseToken").asString)
        // The local order stays, now marked as created on the server, so the next start only
        // repeats the check.
        waitFor { orders().singleOrNull()?.isOrderCreate == true }
    }

    @Test
    fun leaveDialogRatesOrOffersSupportOnlyWhenAllowed() {
        signIn()
        val main = open()
        waitFor { dm.sp!!.adAllow }
        // Later copies of the start's replies must not reset the flag set below.
        repeat(10) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        // Back shows the leave dialog, which DialogManager keeps as its current dialog.
        main.onBackPressed()
        DialogManager.instance.dialog!!.findViewById<View>(R.id.ll_ad).performClick()
        val pay = shadowOf(main).nextStartedActivityForResult
        assertEquals(InAppPayActivity::class.java.name, pay.intent.component?.className)
        // With adAllow true, ll_ad opens the pay screen for result code 8 with AdCount -1.
        assertEquals(-1, pay.intent.getIntExtra("AdCount", 0))
        assertEquals(8, pay.requestCode)

        dm.sp!!.adAllow = false
        main.onBackPressed()
        DialogManager.instance.dialog!!.findViewById<View>(R.id.ll_ad).performClick()
        // With adAllow false, the same button only shows the coming_soon toast.
        assertEquals(main.getString(R.string.coming_soon), ShadowToast.getTextOfLatestToast())
        DialogManager.instance.dialog!!.findViewById<View>(R.id.ll_rate).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        // Neither choice in the dialog finishes the activity.
        assertFalse(main.isFinishing)
    }

    @Test
    fun editedSettingsAskBeforeTheyAreDiscarded() {
        val me = signIn()
        // The server gets a name, so the info fetched below can be found by userName "Amy".
        stand.post("register/supplyinfo", signedIn(me).apply { addProperty("name", "Amy"); addProperty("gender", 2) })
        val main = open()
        probe()
        // The observer is added first, then the info is requested; its reply becomes the UserInfo
        // argument of each settings screen.
        dm.doUserInfo(UserInfoReq())
        waitFor { seen.any { it is UserInfoRes && it.result?.userName == "Amy" } }
        val info = seen.first { it is UserInfoRes && it.result?.userName == "Amy" } as UserInfoRes
        Method.switchTo(main, SettingFragment(), Bundle().apply { putSerializable("UserInfo", info) })
        shadowOf(Looper.getMainLooper()).idle()

        // Nothing has been edited, so back leaves the settings screen without asking.
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(top(main) is SettingFragment)

        // A new native language alone asks too.
        Method.switchTo(main, SettingFragment(), Bundle().apply { putSerializable("UserInfo", info) })
        shadowOf(Looper.getMainLooper()).idle()
        top(main)!!.requireView().findViewById<View>(R.id.tv_native_language).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The row depends on the stored primaryLanguage, so the pick counts as a change and the
        // prompt must appear.
        top(main)!!.requireView().findViewById<ListView>(R.id.listView).performItemClick(null, if (info.result!!.primaryLanguage == 1) 1 else 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(top(main) is SettingFragment)
        // tv_cancel in this dialog discards the edit and leaves the screen, as the end of this
        // test shows.
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        Method.switchTo(main, SettingFragment(), Bundle().apply { putSerializable("UserInfo", info) })
        shadowOf(Looper.getMainLooper()).idle()
        // A changed name is an edit too; back must then show the abandon_edit message.
        top(main)!!.requireView().findViewById<EditText>(R.id.ed_name).setText("Bea")
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(top(main) is SettingFragment)
        assertEquals(main.getString(R.string.abandon_edit), DialogManager.instance.dialog!!.findViewById<TextView>(R.id.tv_message).text.toString())
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(top(main) is SettingFragment)
    }

    /** Robolectric's engine keeps the chosen language but cannot report it back; a phone's engine does. */
    @Implements(TextToSpeech::class)
    class VoiceShadow : ShadowTextToSpeech() {
        @Implementation
        fun getLanguage(): Locale? = currentLanguage
    }

    @Test
    @Config(shadows = [VoiceShadow::class])
    fun installedVoiceIsSpokenAgainInTheOpenRoom() {
        // The room comes from signInWithRoom, and VoiceShadow lets the fragment read back the
        // language it set.
        val (_, roomID) = signInWithRoom()
        val main = open()
        Method.switchTo(main, ChatRoomFragment(), Bundle().apply { putString("RoomID", roomID); putInt("RoomType", 1) })
        shadowOf(Looper.getMainLooper()).idle()
        val room = top(main) as ChatRoomFragment

        // No English voice yet: speaking asks to install it.
        room.speakText("en", "Hello")
        // The first engine is kept so the engine made after the install can be told apart from it.
        val first = ttsReady()
        // tv_yes in the install prompt starts the engine's install-data action for a result.
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_yes).performClick()
        val install = shadowOf(main).nextStartedActivityForResult
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.intent.action)

        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        // Once Locale.US is available, an OK result from the install makes the activity build a
        // new engine set to that voice.
        shadowOf(main).receiveResult(install.intent, Activity.RESULT_OK, null)
        val again = ttsReady()
        assertTrue(again !== first)
        assertEquals(Locale.US, shadowOf(again).currentLanguage)
        assertEquals("", shadowOf(again).lastSpokenText)
        // The install prompt is closed, or no dialog is left at all.
        assertFalse(DialogManager.instance.dialog?.isShowing ?: false)
    }

    @Test
    fun failedPushTokenIsReportedToTheExceptionLog() {
        signIn()
        val main = open()
        probe()
        // Opens the fourth tab of ll_btn and then the system language grid, where row 0 is chosen.
        main.findViewById<ViewGroup>(R.id.ll_btn).getChildAt(3).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.ll_system).performClick()
        val grid = DialogManager.instance.dialog!!.findViewById<GridView>(R.id.gv_language)
        grid.performItemClick(null, 0, 0)

        // No token can be had here (no Play services); the failure goes to /Exception/log and the language is still sent.
        waitFor { seen.any { it is ExceptionLogRes && it.status == 0 && it.result.errorFunction.startsWith("FireBase_GetToken") } }
        // Row 0 still ends with "zh" stored and PermissionActivity started, even though the token
        // request failed.
        waitFor { dm.sp!!.language == "zh" }
        assertEquals(PermissionActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun coldShareOpensTheForwardScreenFilledWithTheChats() {
        signInWithRoom()
        // A text share whose content sits only in clipData, passed as the intent that starts the
        // activity.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").apply { clipData = ClipData.newPlainText("", "Nice phrase") }
        val main = open(share)

        // The forward screen is on top right after start, carrying the shared text as ItemData.
        val forward = top(main) as ChatRoomTransitTagFragment
        assertEquals("Nice phrase", forward.requireArguments().getString("ItemData"))
        // The chat room and the friend show in their tabs.
        waitFor {
            // Three select tabs, sorted by list size: one empty and two with one row each.
            forward.childFragmentManager.fragments.filterIsInstance<ChatRoomSelectFragment>()
                .map { it.requireView().findViewById<ListView>(R.id.lv_transit_select).adapter?.count ?: 0 }.sorted() == listOf(0, 1, 1)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // After the 300 ms delayed work, the pager sits at position 2.
        assertEquals(2, main.viewPagerPosition)
    }

    /**
     * Registers "me" and signs it in; the returned JSON is what id() and signedIn() read.
     */
    private fun signIn(): JsonObject = stand.register("me").also { stand.signIn(it) }

    /**
     * The user sets relation mode 8 with a new friend and looks up their mode-1 room, returning
     * the user and that room's ID.
     */
    private fun signInWithRoom(): Pair<JsonObject, String> {
        val me = signIn()
        val friend = stand.register("friend")
        stand.post("social/user/edit", signedIn(me).apply { addProperty("targetID", id(friend)); addProperty("mode", 8) })
        val roomID = stand.post("chatRoom/search", signedIn(me).apply { addProperty("targetID", id(friend)); addProperty("mode", 1) })
            .get("roomID").asString
        return Pair(me, roomID)
    }

    /**
     * Without an intent, Robolectric's default launch intent is used; idle() runs the work posted
     * during setup.
     */
    private fun open(intent: Intent? = null): MainActivity {
        val main = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /** The test engine never reports its start by itself; this reports success for the newest engine. */
    private fun ttsReady(): TextToSpeech {
        // Idling first lets the action that made the engine finish; idling again runs whatever the
        // success callback posts.
        shadowOf(Looper.getMainLooper()).idle()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        return tts
    }

    /**
     * Every non-null argument the DataManager notifies is added to seen.
     */
    private fun probe() = dm.addObserver(Observer { _, arg -> arg?.let { seen.add(it) } })

    /**
     * An explicit MainActivity intent carrying the push JSON as "result", as the activity receives
     * it.
     */
    private fun push(json: String) = Intent(app, MainActivity::class.java).putExtra("result", json)

    /**
     * The fragment shown in fl_fragment, or null when none is there.
     */
    private fun top(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fl_fragment)

    /**
     * tab is the child index in ll_btn; its tv_notify holds the unread count.
     */
    private fun badge(main: MainActivity, tab: Int) =
        main.findViewById<ViewGroup>(R.id.ll_btn).getChildAt(tab).findViewById<TextView>(R.id.tv_notify)

    /**
     * getFriend answers through a callback, so this polls until it has run and returns the queued
     * user IDs.
     */
    private fun queued(): List<String> {
        var ids: List<String>? = null
        dm.getFriend { list -> ids = list.map { it.userID } }
        waitFor { ids != null }
        return ids!!
    }

    /**
     * getOrder answers through a callback; its result is copied into a list before the wait ends.
     */
    private fun orders(): List<lab.italkutalk.database.Order> {
        var list: List<lab.italkutalk.database.Order>? = null
        dm.getOrder { list = it.toList() }
        waitFor { list != null }
        return list!!
    }
}
