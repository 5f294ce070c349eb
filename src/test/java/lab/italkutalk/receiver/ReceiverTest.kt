/*
 * Runs the app's receivers under Robolectric against StandInServer. One test stores a class time
 * through DataManager, fires BootReceiver and checks that an alarm is scheduled, then fires
 * AlarmReceiver with that alarm's intent. It then checks that the stored time is gone, that a
 * notification is posted and that the notification's intent opens MainActivity on the chat room.
 * The other test broadcasts a connectivity change with no active network and checks that the open
 * MainActivity sees it.
 */
package lab.italkutalk.receiver

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.google.firebase.FirebaseApp
import lab.italkutalk.R
import lab.italkutalk.StandInServer
import lab.italkutalk.StandInServer.Companion.signedIn
import lab.italkutalk.StandInServer.Companion.waitFor
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.fragment.chat.chatRoom.ChatRoomFragment
import lab.italkutalk.manager.DataManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiverTest {
    private lateinit var stand: StandInServer
    private val dm = DataManager.instance
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        stand = StandInServer()
        // FirebaseApp keeps its apps for the whole process, so it is initialized only when no app
        // exists yet.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun storedClassTimeIsScheduledAfterBootAndItsNotificationOpensTheRoom() {
        val roomID = signInWithRoom()
        val userID = dm.sp!!.userID
        // One hour ahead, so the alarm ten minutes before it is still in the future.
        val classTime = System.currentTimeMillis() + 3_600_000
        dm.setClassClock(userID, arrayListOf(classTime.toString()), arrayListOf(roomID))
        // Waits until the one stored entry can be read before the reboot is simulated.
        waitFor { stored(userID) == 1 }

        // Nothing else schedules an alarm in this test, so BootReceiver must build it from what
        // setClassClock stored.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        waitFor { alarms.peekNextScheduledAlarm() != null }
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm is set 600,000 ms (10 min) before the class: a class at now+3,600,000 gives an
        // alarm at now+3,000,000.
        assertEquals(classTime - 600_000, alarm.triggerAtMs)

        // Delivers the intent saved in the alarm's PendingIntent, the one the alarm would fire.
        AlarmReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        // Handling the alarm removes that class time, so the stored count drops from 1 to 0.
        waitFor { stored(userID) == 0 }
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals(app.getString(R.string.class_notification), shadowOf(notification).contentTitle)

        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
        // Runs the main looper's pending work, so the fragment is attached before it is looked up
        // in fl_fragment.
        shadowOf(Looper.getMainLooper()).idle()
        val room = main.supportFragmentManager.findFragmentById(R.id.fl_fragment) as ChatRoomFragment
        assertEquals(roomID, room.roomID)
        assertEquals(3, room.requireArguments().getInt("RoomType"))
    }

    @Test
    fun lostConnectionReachesTheOpenActivity() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.getNetwork())
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Both states are set, an inactive default network and a null active NetworkInfo, so
        // either one read by the app reports no connection.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Registered receivers run on the main looper, so it is idled before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.getNetwork())
    }

    private fun stored(userID: String): Int {
        // getClassClock answers through a callback; the blocking queue hands the count back and
        // take waits for it. A null clock counts as 0 stored times.
        val count = java.util.concurrent.LinkedBlockingQueue<Int>()
        dm.getClassClock(userID) { clock, _ -> count.put(clock?.size ?: 0) }
        return count.take()
    }

    /** Signs a user in with a friend and returns their chat room. */
    private fun signInWithRoom(): String {
        val me = stand.register("me")
        val friend = stand.register("friend")
        stand.post("social/user/edit", signedIn(me).apply { addProperty("targetID", friend.get("userID").asString); addProperty("mode", 8) })
        val roomID = stand.post("chatRoom/search", signedIn(me).apply { addProperty("targetID", friend.get("userID").asString); addProperty("mode", 1) })
            .get("roomID").asString
        // Signs in only after the server-side setup, so the app's session belongs to me.
        stand.signIn(me)
        return roomID
    }
}
