package lab.italkutalk.activity

import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import java.time.Duration
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.id
import lab.italkutalk.StandInServer.Companion.settle
import lab.italkutalk.StandInServer.Companion.shownRowsBeside
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.data.BaseRespond
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomFragment
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomTransitTagFragment
import lab.italkutalk.fragment.login.LoginFragment
import lab.italkutalk.fragment.more.SettingFragment
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.service.MessagingService
import lab.italkutalk.tool.Method
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var stand: StandInServer
    private val dm = DataManager.instance
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        stand = StandInServer()
        // Initializing the default FirebaseApp a second time throws, so it is created only when
        // none exists yet.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun guestStartFetchesAGuestKeyAndShowsTheSeededVideos() {
        val launcher = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
        // Advances the main looper 600 ms so the launch screen's timed start of the next screen
        // has fired before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        // The launch screen is gone, so back from the main screen leaves the app.
        assertTrue(launcher.isFinishing)

        waitFor { texts(main.window.decorView).contains("Morning at the market") }
        assertTrue(dm.sp!!.accessKey.isNotEmpty())
        // Waits out trailing server calls and store reads, so a late failure toast would show up
        // in the next check.
        settle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun guestTappingTheChatTabGetsTheLoginScreen() {
        val main = open()
        // The third button of the tab bar; for a guest it must put login on top and leave the
        // pager on page 0.
        main.findViewById<ViewGroup>(R.id.ll_btn).getChildAt(2).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(top(main) is LoginFragment)
        assertEquals(0, main.viewPagerPosition)
    }

    @Test
    fun chatPushNotificationOpensThatRoomOnTheChatTab() {
        val (me, roomID) = signInWithRoom()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        // The payload the messaging service reads from the result field: mode 101 with the room,
        // its type and the sender.
        val json = "{\"mode\":101,\"roomID\":\"$roomID\",\"roomType\":1,\"triggerID\":\"${id(me)}\"}"
        val push = Bundle().apply { putString("result", json); putString("gcm.n.e", "1"); putString("gcm.n.body", "Hi") }
        // Cleared so the first push is shown. Because the second one is suppressed, single() both
        // finds the notification and proves only one was posted.
        dm.notifyID = ""
        service.onMessageReceived(RemoteMessage(push))
        // A push for the room on screen is not shown again.
        dm.notifyID = roomID
        service.onMessageReceived(RemoteMessage(push))

        val notification = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        // Delivers the notification's tap intent to the running activity as a new intent, as a tap
        // would while the app is open.
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        // 1300 ms of looper time covers the timed switch to the room before the top fragment is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))

        val room = top(controller.get()) as ChatRoomFragment
        assertEquals(roomID, room.roomID)
        assertEquals(2, controller.get().viewPagerPosition)
    }

    @Test
    fun expiredKeyClearsTheStoredUserAndRestarts() {
        val user = stand.register("me")
        dm.sp?.userID = id(user)
        // A key that differs from the one the server issued to this user, so the app's first
        // signed-in call comes back as expired.
        dm.sp?.accessKey = "stale-key"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        waitFor { message() == main.getString(R.string.key_expire) }
        // Confirming the expiry dialog must clear the user, restart the launch screen with the
        // Restart extra and finish this screen.
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_yes).performClick()

        assertTrue(dm.sp!!.userID.isEmpty())
        val restart = shadowOf(main).nextStartedActivity
        assertEquals(PermissionActivity::class.java.name, restart.component?.className)
        assertTrue(restart.getBooleanExtra("Restart", false))
        // A new task clears the old screens; without it the clear-task flag does nothing.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 && restart.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(main.isFinishing)
        // The launch screen hands the flag on, so the new main screen keeps the store the old one left open.
        val launcher = Robolectric.buildActivity(PermissionActivity::class.java, restart).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(shadowOf(launcher).nextStartedActivity.getBooleanExtra("Restart", false))
    }

    @Test
    fun statusesFromTheServerShowUpdateDialogToastOrNothing() {
        signInWithRoom()
        val main = open()
        // Status 33 must produce no toast, 20 the no-such-user toast and 69 the update dialog.
        // Each goes through the observers that DataManager notifies.
        dm.notifyChanged(status(33))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())
        dm.notifyChanged(status(20))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(main.getString(R.string.no_such_users_found), ShadowToast.getTextOfLatestToast())

        dm.notifyChanged(status(69))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(main.getString(R.string.app_update_info), message())
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_yes).performClick()
        // Yes on the update dialog opens a view intent and finishes the main screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        assertTrue(main.isFinishing)
    }

    @Test
    fun sharedTextOpensTheForwardScreenAndGuestsGetLogin() {
        // A guest who shares text gets login. A signed-in user's share, delivered with newIntent,
        // opens the forward screen with item type 1 and the shared text.
        val guest = open(share())
        assertTrue(top(guest) is LoginFragment)

        signInWithRoom()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.newIntent(share())
        shadowOf(Looper.getMainLooper()).idle()
        val forward = top(controller.get()) as ChatRoomTransitTagFragment
        assertEquals(1, forward.requireArguments().getInt("ItemType"))
        assertEquals("Nice phrase", forward.requireArguments().getString("ItemData"))
    }

    @Test
    fun classAlarmIntentOpensTheRoom() {
        val (_, roomID) = signInWithRoom()
        // The alarm bundle carries the room and a last class time; the room must open with
        // RoomType 3.
        val clock = Bundle().apply { putString("RoomID", roomID); putLong("LastClassTime", 5L) }
        val main = open(Intent(app, MainActivity::class.java).putExtra("ClassClock", clock))

        val room = top(main) as ChatRoomFragment
        assertEquals(roomID, room.roomID)
        assertEquals(3, room.requireArguments().getInt("RoomType"))
    }

    @Test
    fun ttsInstallPromptStartsTheInstallOnYes() {
        val main = open()
        main.installTtsLanguage("en")
        DialogManager.instance.dialog!!.findViewById<View>(R.id.tv_yes).performClick()

        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, started.intent.action)
        assertEquals(11, started.requestCode)
    }

    @Test
    fun backAsksBeforeLeavingAndFillAgainSettingsCannotBeLeft() {
        signInWithRoom()
        val main = open()
        // With IsFillInAgain set, back must keep the settings screen and show the
        // complete-your-info toast.
        Method.switchTo(main, SettingFragment(), Bundle().apply { putBoolean("IsFillInAgain", true) })
        shadowOf(Looper.getMainLooper()).idle()
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(top(main) is SettingFragment)
        assertEquals(main.getString(R.string.please_complete_basic_info), ShadowToast.getTextOfLatestToast())

        // With settings popped, back on the base screen must open the leave dialog instead of
        // finishing.
        main.supportFragmentManager.popBackStackImmediate()
        main.onBackPressed()
        assertTrue(!main.isFinishing)
        // The leave dialog shows only its own rows: rate, support and leave.
        assertEquals(listOf(R.id.ll_rate, R.id.ll_ad, R.id.ll_logout), shownRowsBeside(R.id.ll_logout))
        assertEquals(main.getString(R.string.leave), DialogManager.instance.dialog!!.findViewById<TextView>(R.id.tv_logout).text.toString())
        DialogManager.instance.dialog!!.findViewById<View>(R.id.ll_logout).performClick()
        assertTrue(main.isFinishing)
    }

    private fun open(intent: Intent? = null): MainActivity {
        val controller: ActivityController<MainActivity> =
            if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)
        val main = controller.setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    private fun share() = Intent(Intent.ACTION_SEND).setType("text/plain").apply { clipData = ClipData.newPlainText("", "Nice phrase") }

    /**
     * Builds a BaseRespond through an anonymous subclass, with only its status set, to hand
     * straight to the observers.
     */
    private fun status(code: Int) = object : BaseRespond() {}.apply { status = code }

    private fun top(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fl_fragment)

    private fun message() = DialogManager.instance.dialog?.findViewById<TextView>(R.id.tv_message)?.text?.toString()

    /**
     * Text of every TextView under view, depth first in child order; other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Signs "me" in with a friend and returns the user and their chat room. */
    private fun signInWithRoom(): Pair<JsonObject, String> {
        val me = stand.register("me")
        val friend = stand.register("friend")
        // The edit with mode 8 runs before the room search, which then returns the roomID for me
        // and friend.
        stand.post("social/user/edit", signedIn(me).apply { addProperty("targetID", id(friend)); addProperty("mode", 8) })
        val roomID = stand.post("chatRoom/search", signedIn(me).apply { addProperty("targetID", id(friend)); addProperty("mode", 1) })
            .get("roomID").asString
        // Signing the app in last lets the calls above use each user's own key while the app sees
        // only me.
        stand.signIn(me)
        return Pair(me, roomID)
    }
}
