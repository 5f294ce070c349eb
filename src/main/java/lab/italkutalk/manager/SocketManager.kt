/*
 * Wraps a socket.io client for a call channel and a chat channel, sending call signalling events
 * and relaying server events to a single listener. connect builds the socket from the channel's
 * URL, registers every server event handler and opens the connection; emit then serialises a call
 * action into a JSON payload for the current socket. Incoming events are logged and posted to the
 * main looper, where the SocketStatus listener current at that moment is invoked. The listener
 * field is shared by connect, setCallbackListener and all event handlers, so whichever set it last
 * receives events.
 */
package lab.italkutalk.manager

import android.os.Handler
import android.os.Looper
import io.socket.client.IO
import io.socket.client.Socket
import lab.italkutalk.tool.Method
import org.json.JSONObject

class SocketManager(private val channel: Channel) {

    enum class Channel { Call, Chat }

    /**
     * Each constant is turned into a lower-camel event name in emit, for example NoReply becomes
     * "noReply".
     */
    enum class CallEmitType { Create, Join, Cancel, Finish, Reject, Sign, NoReply }

    /**
     * Read inside each posted runnable rather than when the handler is registered, so swapping it
     * with setCallbackListener redirects events that are already queued.
     */
    private var listener: SocketStatus? = null

    /**
     * Every method has an empty default body, so an implementer overrides only the events it cares
     * about.
     */
    interface SocketStatus {
        fun isConnected(){}
        fun connect(){}
        fun disconnect(){}

        /**
         * Receives the raw argument array of the "start" event unchanged; its contents are
         * whatever the server sent.
         */
        fun start(socket: Array<Any?>){}

        fun finishCall(){}      // 끊기
        fun forceFinish(){}

        fun cancel(){}

        fun reject(){}

        fun busy(){}            // 유저 콜 중
        fun noReply(){}         // 받지 않음

        fun joined(){}          // 전화받음
        fun rejected(){}        // 전화 거절됨
        fun created(){}         // 전화 검
        fun EVENT_ERROR(){}
        fun EVENT_CONNECT_ERROR(){}
        fun EVENT_CONNECT_TIMEOUT(){}
        fun EVENT_RECONNECT(){}
        fun EVENT_RECONNECT_ERROR(){}
        fun EVENT_RECONNECT_FAILED(){}
        fun EVENT_RECONNECT_ATTEMPT(){}
        fun EVENT_RECONNECTING(){}
    }

    companion object {
        /**
         * Lazy per-channel singletons, so all callers of one channel share its socket and
         * listener.
         */
        val callInstance: SocketManager by lazy { SocketManager(Channel.Call)}
        val chatInstance: SocketManager by lazy { SocketManager(Channel.Chat)}
    }

    private var socket: Socket? = null
    /**
     * socket.io delivers events on its own thread, so handlers post through this to run listener
     * code on the Android main thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Socket Connect
     */
    fun connect(listener: SocketStatus? = null) {
        // Set before the socket exists so the listener is already in place when the first
        // "connect" event is posted.
        this.listener = listener
        val uri = when (channel) {
            Channel.Call -> DataManager.instance.serverUrl
            Channel.Chat -> ""
        }
        // A new Socket replaces the field on every call, so emit and disconnect afterwards act
        // only on the newest one.
        socket = IO.socket(uri)
        socket?.run {
            // Handlers are attached before any connect call so an early "connect" or
            // "connect_error" event is not missed.
            setSocketListener(this)
            if (!connected()) connect() else listener?.isConnected()
            connect().open()
        }
    }

    /**
     * 소켓 Disconnect
     */
    fun disconnect() {
        socket?.disconnect()
    }

    /**
     * Socket Emit
     * @param type call type
     * @param roomID room ID
     * @param targetID 콜 대상
     * @param dialType 다이얼 타입
     */
    fun emit(type: CallEmitType, roomID: String, targetID: String?=null, dialType: Int?=null, isNoReply: Boolean=false) {
        // Without a stored userID, or with no preferences object at all, nothing is sent and
        // nothing is logged.
        val userID = DataManager.instance.sp?.userID ?: return
        val event = when (type) {
            CallEmitType.Create -> "create"
            CallEmitType.Join -> "join"
            CallEmitType.Cancel -> "cancel"
            CallEmitType.Finish -> "finish"
            CallEmitType.Reject -> "reject"
            CallEmitType.Sign -> "sign"
            CallEmitType.NoReply -> "noReply"
        }
        val data = JSONObject()
        data.put("roomID", roomID)
        data.put("userID", userID)
        // With org.json, putting a null value removes the key, so a Create with no targetID or
        // dialType omits those fields. For example, emit(Create, "r1", "u2", 1) sends roomID,
        // userID, targetID "u2" and DialType 1.
        if(type == CallEmitType.Create) {
            data.put("targetID", targetID)
            data.put("DialType", dialType)
        }
        // isNoReply is sent only with Cancel and is ignored for every other type.
        if(type == CallEmitType.Cancel) {
            data.put("isNoReply", isNoReply)
        }

        // Before connect has run the socket is null, so no event is sent, but the payload is still
        // logged below.
        socket?.emit(event, data)

        Method.logE("Socket emit", "$event, data: $data")
    }

    /**
     * 리스너 설정
     */
    fun setCallbackListener(l: SocketStatus) {
        listener = l
    }

    /**
     * 소켓 리스너
     */
    private fun setSocketListener(socket: Socket) {
        // Each handler follows one pattern: log the event name, then post the matching listener
        // callback to the main thread.
        socket.on("connect") {
            Method.logE("Socket listen", "connect")
            mainHandler.post { listener?.connect() }
        }
        socket.on("disconnect") {
            Method.logE("Socket listen", "disconnect")
            mainHandler.post { listener?.disconnect() }
        }
        socket.on("start") {
            Method.logE("Socket listen", "start")
            mainHandler.post { listener?.start(it) }
        }
        socket.on("finish") {
            Method.logE("Socket listen", "finish")
            mainHandler.post { listener?.finishCall() }
        }
        socket.on("forceFinish") {
            Method.logE("Socket listen", "forceFinish")
            mainHandler.post { listener?.forceFinish() }
        }
        socket.on("cancel") {
            Method.logE("Socket listen", "cancel")
            mainHandler.post { listener?.cancel() }
        }
        socket.on("reject") {
            Method.logE("Socket listen", "reject")
            mainHandler.post { listener?.reject() }
        }
        socket.on("busy") {
            Method.logE("Socket listen", "busy")
            mainHandler.post { listener?.busy() }
        }
        socket.on("noReply") {
            Method.logE("Socket listen", "noReply")
            mainHandler.post { listener?.noReply() }
        }
        socket.on("joined") {
            Method.logE("Socket listen", "joined")
            mainHandler.post { listener?.joined() }
        }
        socket.on("rejected") {
            Method.logE("Socket listen", "rejected")
            mainHandler.post { listener?.rejected() }
        }
        socket.on("created") {
            Method.logE("Socket listen", "created")
            mainHandler.post { listener?.created() }
        }
        // The error and reconnect events use socket.io's own event names and map to the EVENT_
        // callbacks.
        socket.on("error") {
            Method.logE("Socket listen", "EVENT_ERROR")
            mainHandler.post { listener?.EVENT_ERROR() }
        }
        socket.on("connect_error") {
            Method.logE("Socket listen", "EVENT_CONNECT_ERROR")
            mainHandler.post { listener?.EVENT_CONNECT_ERROR() }
        }
        socket.on("connect_timeout") {
            Method.logE("Socket listen", "EVENT_CONNECT_TIMEOUT")
            mainHandler.post { listener?.EVENT_CONNECT_TIMEOUT() }
        }
        socket.on("reconnect") {
            Method.logE("Socket listen", "EVENT_RECONNECT")
            mainHandler.post { listener?.EVENT_RECONNECT() }
        }
        socket.on("reconnect_error") {
            Method.logE("Socket listen", "EVENT_RECONNECT_ERROR")
            mainHandler.post { listener?.EVENT_RECONNECT_ERROR() }
        }
        socket.on("reconnect_failed") {
            Method.logE("Socket listen", "EVENT_RECONNECT_FAILED")
            mainHandler.post { listener?.EVENT_RECONNECT_FAILED() }
        }
        socket.on("reconnect_attempt") {
            Method.logE("Socket listen", "EVENT_RECONNECT_ATTEMPT")
            mainHandler.post { listener?.EVENT_RECONNECT_ATTEMPT() }
        }
        socket.on("reconnecting") {
            Method.logE("Socket listen", "EVENT_RECONNECTING")
            mainHandler.post { listener?.EVENT_RECONNECTING() }
        }
    }
}
