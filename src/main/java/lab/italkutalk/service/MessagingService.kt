/*
 * Handles Firebase Cloud Messaging. It uploads a refreshed push token for a signed-in user and
 * turns each incoming data message into a NotifyMsg. Depending on its mode, the message goes to a
 * system notification, to DataManager.notifyChanged, or to a launch of MainActivity. Every path
 * passes the raw "result" JSON string along so MainActivity can rebuild the message.
 * doStreamCheckIn posts a check-in over OkHttp and acts on the reply in an asynchronous callback;
 * its client logs each response through LoggingInterceptor.
 */
package lab.italkutalk.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

import java.io.IOException
import java.util.concurrent.TimeUnit

import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.data.NotifyMsg
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.data.user.UserFcmUpdateReq
import lab.italkutalk.data.webRTC.StreamCheckInReq
import lab.italkutalk.data.webRTC.StreamCheckInRes
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

class MessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        Method.logE("onNewToken", token)

        val ui = DataManager.instance.sp?.userID

        // A token that arrives before a user ID is stored is not sent to the server.
        if (!ui.isNullOrEmpty()){
            val req = UserFcmUpdateReq(token)
            DataManager.instance.doUserFcmUpdate(req)
        }
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        super.onMessageReceived(msg)

        val data = msg.data

        Method.logE("onMessageReceived", "msg : ${data["result"]}")

        // Gson returns null for a missing or empty "result", so such a message is dropped. A
        // non-null m means the payload exists, which is why the later casts to String hold.
        val m = Gson().fromJson(data["result"], NotifyMsg::class.java)

        if (m != null) {
            // Title and body come from the notification part of the message, not the JSON, and are
            // null for a data-only message.
            m.title = msg.notification?.title
            m.body = msg.notification?.body

            // Mode 2 and any mode not listed here do nothing.
            when (m.mode) {
                1 -> showNotification(m, data["result"] as String)

                2 -> { }

                101 -> {
                    // No notification is shown when DataManager.notifyID equals this room ID or
                    // the body is null. Listeners are told in every case.
                    if (DataManager.instance.notifyID != m.roomID && m.body != null) showNotification(m, data["result"] as String)

                    DataManager.instance.notifyChanged(m)
                }

                102 -> DataManager.instance.notifyChanged(m)

                105 -> {
                    // Only RTCstatus 1 opens MainActivity directly; any other status goes to
                    // listeners.
                    if (m.RTCstatus == 1)  {
                        DataManager.instance.initDataStore(this)

                        val bundle = Bundle()
                        bundle.putString("result", data["result"] as String)
                        bundle.putString("RoomID", m.roomID)
                        bundle.putString("Name", m.name)
                        bundle.putString("Photo", m.photo)
                        bundle.putBoolean("isHost", false)

                        val mIntent = Intent(this, MainActivity::class.java)
                        // Starting an activity from a service context needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        mIntent.putExtras(bundle)
                        startActivity(mIntent)
                    } else
                        DataManager.instance.notifyChanged(m)
                }

                201, 202, 203, 204 -> {
                        showNotification(m, data["result"] as String)
                        DataManager.instance.notifyChanged(m)
                    }

                301, 302, 303 -> {
                        showNotification(m, data["result"] as String)
                        DataManager.instance.notifyChanged(m)
                    }

                401, 402, 403, 404, 405 -> {
                        showNotification(m, data["result"] as String)
                        DataManager.instance.notifyChanged(m)
                    }

                501, 503 -> {
                        showNotification(m, data["result"] as String)
                        DataManager.instance.notifyChanged(m)
                    }

                502, 504 -> {
                        DataManager.instance.notifyChanged(m)
                    }

                505 -> {
                    // A notification is shown only when systemMode is 1, but listeners are always
                    // told.
                    if (m.systemMode == 1)
                        showNotification(m, data["result"] as String)

                    DataManager.instance.notifyChanged(m)
                }

                // These modes only show a notification; listeners are not told.
                601, 602 ->
                    showNotification(m, data["result"] as String)

                701, 702 ->
                    showNotification(m, data["result"] as String)

            }

        }
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
    }

    override fun onMessageSent(msgId: String) {
        super.onMessageSent(msgId)
    }

    override fun onSendError(msgId: String, exception: Exception) {
        super.onSendError(msgId, exception)
    }

    private fun showNotification(notifyMsg: NotifyMsg, result: String) {
        val mIntent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        val bundle = Bundle()
        bundle.putString("result", result)

        mIntent.putExtras(bundle)

        // The time-based request code gives each notification its own PendingIntent, and
        // FLAG_ONE_SHOT allows it to be used once.
        val pIntent = PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), mIntent, PendingIntent.FLAG_ONE_SHOT)

        val notificationBuilder = NotificationCompat.Builder(this, "Notice")
            .setSmallIcon(R.drawable.italk).setColor(resources.getColor(R.color.colorPrimaryDark, theme))
            .setContentTitle(notifyMsg.title).setContentText(notifyMsg.body).setTicker(notifyMsg.body)
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            .setAutoCancel(true).setContentIntent(pIntent).setPriority(NotificationCompat.PRIORITY_MAX)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // All notifications use id 0, so the tag decides which replace each other. Mode 101 tags
        // with roomType plus roomID (2 and "r7" give "2r7"), so each room keeps one updating
        // notification. Mode 1 tags with the current time, so each stays separate. Every other
        // mode shares one notification per mode number.
        when(notifyMsg.mode){
            101 -> notificationManager.notify(notifyMsg.roomType.toString() + notifyMsg.roomID, 0, notificationBuilder.build())
            1 -> notificationManager.notify(System.currentTimeMillis().toString(), 0, notificationBuilder.build())
            else -> notificationManager.notify(notifyMsg.mode.toString(), 0, notificationBuilder.build())
        }
    }

    /**
     * Sends the check-in asynchronously; the callbacks run on an OkHttp worker thread, not the
     * main thread.
     */
    private fun doStreamCheckIn(req: StreamCheckInReq, notifyMsg: NotifyMsg, result: String) {
        val json = Gson().toJson(req)
        Method.logE("streamCheckIn", json)

        val request = Request.Builder()
            .url("https://jitsi.example/streamCheckIn")
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
            .build()

        // Each call builds its own client with 30-second connect, write and read limits.
        val client = OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .addInterceptor(LoggingInterceptor())
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    // A null body makes this cast throw. That, and any parse error, goes to the
                    // catch, which logs the exception and reports it through doExceptionLog.
                    val res = Gson().fromJson(response.body()?.string() as String , StreamCheckInRes::class.java)

                    if (res is StreamCheckInRes) {
                        if (notifyMsg.RTCstatus == 1) {
                            // When notifyID is "RTCActivity", nothing is launched. Otherwise a
                            // full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, and
                            // the 3000 ms timeout releases it without an explicit release call.
                            if (DataManager.instance.notifyID != "RTCActivity"){
                                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                                val tag = "BlueNet:CheckIn"
                                val wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, tag)
                                wl.acquire(3000)

                                val mIntent = Intent(this@MessagingService, MainActivity::class.java)
                                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                                val bundle = Bundle()
                                bundle.putString("result", result)
                                bundle.putString("Name", notifyMsg.name)
                                bundle.putString("Photo", notifyMsg.photo)
                                bundle.putString("RoomID", notifyMsg.roomID)
                                bundle.putBoolean("VideoCallEnabled", res.videoCallEnabled)

                                mIntent.putExtras(bundle)
                                startActivity(mIntent)
                            }
                        } else if (notifyMsg.RTCstatus > 1)
                            DataManager.instance.notifyChanged(notifyMsg)
                    }
                } catch (e: Exception) {
                    DataManager.instance.doExceptionLog(ExceptionLogReq("streamCheckIn", e.toString()))
                    Method.logE("streamCheckIn", e.toString())
                }
            }

            // Network failures and timeouts are only logged, and nothing else is told.
            override fun onFailure(call: Call, e: IOException) {
                Method.logE("onFailure", e.toString())
            }
        })
    }

    /**
     * Logs each response's URL, elapsed time and body text.
     */
    private class LoggingInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()

            val t1 = System.nanoTime()
            val response = chain.proceed(request)

            if (response.body() != null) {
                // t2 is taken before the body is read, so the time covers the request and response
                // headers but not the body download. For example, 12,345,678 ns prints as
                // "12.3ms".
                val t2 = System.nanoTime()
                val mediaType = response.body()!!.contentType()
                // the body can only be read once, so it is re-wrapped for the caller
                val content = response.body()!!.string()
                val peekBody = ResponseBody.create(mediaType, content)

                Method.logE(response.request().url().toString(), String.format("%.1f", (t2 - t1) / 1e6) + "ms " + content)

                return response.newBuilder().body(peekBody).build()
            }

            return chain.proceed(request)
        }
    }
}
