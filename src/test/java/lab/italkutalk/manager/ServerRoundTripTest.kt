/*
 * Runs the app's DataManager requests against StandInServer, which start creates and stop shuts
 * down around each test. register, signOutAsGuest and switchTo set the session that later requests
 * carry by writing userID and accessKey into dataManager.sp. Every request goes through await,
 * which registers an observer, makes the call and blocks until a reply of the expected class
 * arrives. Because DataManager is one shared instance, the order of these helper calls decides
 * which key each request sends.
 */
package lab.italkutalk.manager

import java.util.Observer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import lab.italkutalk.StandInServer
import lab.italkutalk.data.GuestKeyRes
import lab.italkutalk.data.Platform
import lab.italkutalk.data.chatRoom.ChatRoomMsgReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgRes
import lab.italkutalk.data.chatRoom.ChatRoomMsgSendReq
import lab.italkutalk.data.chatRoom.ChatRoomMsgSendRes
import lab.italkutalk.data.chatRoom.ChatRoomSearchReq
import lab.italkutalk.data.chatRoom.ChatRoomSearchRes
import lab.italkutalk.data.register.SignUpReq
import lab.italkutalk.data.register.SignUpRes
import lab.italkutalk.data.register.SupplyInfoReq
import lab.italkutalk.data.register.SupplyInfoRes
import lab.italkutalk.data.register.VerifyReq
import lab.italkutalk.data.register.VerifyRes
import lab.italkutalk.data.user.SignInReq
import lab.italkutalk.data.user.SignInRes
import lab.italkutalk.data.user.UserInfoReq
import lab.italkutalk.data.user.UserInfoRes
import lab.italkutalk.tool.Method
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's DataManager calls against the stand-in server: each reply reaches an Observer parsed into the app's
 * response class, and the test stores what the screens store from it.
 */
@RunWith(RobolectricTestRunner::class)
class ServerRoundTripTest {
    /**
     * A process-wide instance, so observers and sp values set by one test stay for the next unless
     * a helper resets them; signOutAsGuest clears sp first.
     */
    private val dataManager = DataManager.instance
    private lateinit var stand: StandInServer

    @Before
    fun start() {
        // Created before each test and stopped after it, so each test talks to a server it started
        // itself.
        stand = StandInServer()
    }

    @After
    fun stop() = stand.stop()

    @Test
    fun signUpVerifySupplyInfoThenSignIn() {
        val userID = register("amy@mail.example", "Amy").first

        // register left the new user's key in sp; this replaces it with a guest key, so the
        // sign-in is sent as a guest.
        signOutAsGuest()
        val signIn = await<SignInRes> {
            dataManager.doSignIn(SignInReq(2, Platform("fcm"), email = "amy@mail.example", password = PASSWORD))
        }
        assertEquals(0, signIn.status)
        val result = signIn.result!!
        assertEquals(userID, result.userID)
        // Without these two writes the doUserInfo below would still carry the guest key.
        dataManager.sp?.accessKey = result.accessKey
        dataManager.sp?.userID = result.userID

        // The new access key works: DataManager stores the profile from the parsed reply.
        val info = await<UserInfoRes> { dataManager.doUserInfo(UserInfoReq()) }
        assertEquals(0, info.status)
        // The name was sent by register's SupplyInfoReq; doUserInfo reads it back from the server
        // and saves it into sp.
        assertEquals("Amy", dataManager.sp?.name)
    }

    @Test
    fun wrongPasswordAndUnknownEmailGetTheStatusesTheAppShows() {
        register("ben@mail.example", "Ben")
        signOutAsGuest()

        val wrong = await<SignInRes> {
            dataManager.doSignIn(SignInReq(2, Platform("fcm"), email = "ben@mail.example", password = "wrong-password"))
        }
        // BaseActivity shows errMsgs[0] for status 21 and no_such_users_found for 20.
        assertEquals(21, wrong.status)
        assertTrue(wrong.errMsgs.isNotEmpty())
        assertEquals(null, wrong.result)
        val unknown = await<SignInRes> {
            dataManager.doSignIn(SignInReq(2, Platform("fcm"), email = "nobody@mail.example", password = PASSWORD))
        }
        assertEquals(20, unknown.status)
    }

    @Test
    fun notificationsFromSeveralThreadsAtOnceAllReachTheObservers() {
        // Replies come on OkHttp's and AsyncTask's threads; e.g. a failed push token sends an exception log and the sign-in together.
        val delivered = java.util.concurrent.atomic.AtomicInteger()
        val observer = Observer { _, _ -> delivered.incrementAndGet() }
        dataManager.addObserver(observer)
        // Four threads of 20,000 calls each give 80,000 notifications, and the count matches only
        // if none is lost while the threads run at once.
        val threads = (1..4).map { Thread { repeat(20_000) { dataManager.notifyChanged(it) } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        // Removed before the assert because the observer is registered on the shared instance and
        // would otherwise keep counting in later tests.
        dataManager.deleteObserver(observer)
        assertEquals(80_000, delivered.get())
    }

    @Test
    fun chatMessageSentByOneUserIsListedForTheOther() {
        val amy = register("amy@mail.example", "Amy")
        val ben = register("ben@mail.example", "Ben")

        switchTo(amy)
        // Searching as Amy with Ben's ID gives the room the two share; result must not be null, or
        // !! fails the test.
        val roomID = await<ChatRoomSearchRes> { dataManager.doChatRoomSearch(ChatRoomSearchReq(ben.first, 1)) }.result!!.roomID
        val sent = await<ChatRoomMsgSendRes> {
            dataManager.doChatRoomMsgSend(ChatRoomMsgSendReq(roomID, "Hello Ben", System.currentTimeMillis().toString(), 1))
        }
        assertEquals(0, sent.status)

        switchTo(ben)
        val listed = await<ChatRoomMsgRes> { dataManager.doChatRoomMsg(ChatRoomMsgReq(roomID, 1, 0, "", 20, true)) }
        assertEquals(0, listed.status)
        // Ben's key is now in sp, so the list is fetched as Ben; single() fails if the room holds
        // anything other than the one message.
        val message = listed.result!!.message.single()
        assertEquals("Hello Ben", message.text)
        assertEquals(amy.first, message.sendID)
        assertNotEquals(ben.first, message.sendID)
    }

    /** Guest key, sign-up, the mailed code, verify and profile; returns the user's ID and access key. */
    private fun register(email: String, name: String): Pair<String, String> {
        // Starts from a guest session, so the sign-up request carries a guest key and not an
        // earlier user's.
        signOutAsGuest()
        assertEquals(0, await<SignUpRes> { dataManager.doSignUp(SignUpReq(email, PASSWORD, Method.getPhoneLanguageCode())) }.status)
        val verify = await<VerifyRes> {
            dataManager.doVerify(VerifyReq(2, Platform("fcm"), email = email, code = stand.server.lastEmailCode(email)))
        }
        assertEquals(0, verify.status)
        val account = verify.result!!.let { Pair(it.userID, it.accessKey) }
        // The profile is sent as the new user, so their ID and key have to be in sp first.
        switchTo(account)
        val info = await<SupplyInfoRes> { dataManager.doSupplyInfo(SupplyInfoReq(name = name, email = email)) }
        assertEquals(0, info.status)
        assertEquals(name, info.result?.userName)
        return account
    }

    /** Clears the stored session and keeps a new guest key, as MainActivity does. */
    private fun signOutAsGuest() {
        // If sp is null, ?. skips both the clear and storing the guest key.
        dataManager.sp?.clear()
        val guest = await<GuestKeyRes> { dataManager.doGuestKey() }
        assertEquals(0, guest.status)
        dataManager.sp?.accessKey = guest.guestKey
    }

    private fun switchTo(account: Pair<String, String>) {
        dataManager.sp?.userID = account.first
        dataManager.sp?.accessKey = account.second
    }

    /** Runs a DataManager call and waits for its parsed reply of type T on the observer. */
    private inline fun <reified T> await(call: () -> Unit): T {
        val received = CountDownLatch(1)
        var reply: T? = null
        // Replies of other classes are ignored, so a reply of another type does not end the wait;
        // a later reply of the same class overwrites reply until the observer is removed.
        val observer = Observer { _, arg ->
            if (arg is T) {
                reply = arg
                received.countDown()
            }
        }
        // Added before call, so a reply delivered straight away is not missed.
        dataManager.addObserver(observer)
        call()
        // The result of await is ignored: after 10 s with no reply, reply is still null and the
        // throw below fails the test. countDown after the write, and await's return, make that
        // write visible on this thread.
        received.await(10, TimeUnit.SECONDS)
        dataManager.deleteObserver(observer)
        return reply ?: throw AssertionError("no ${T::class.java.simpleName} received")
    }

    companion object {
        const val PASSWORD = "secret123"
    }
}
