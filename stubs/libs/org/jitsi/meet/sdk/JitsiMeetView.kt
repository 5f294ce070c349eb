// Stand-in for org.jitsi.meet.sdk.JitsiMeetView (Jitsi Meet SDK, not served): a plain view for the
// conference. No media flows; join and leave report the conference events to the listener on the
// main looper, as the real view does.
package org.jitsi.meet.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class JitsiMeetView(context: Context) : FrameLayout(context) {
    private val handler = Handler(Looper.getMainLooper())
    private var listener: JitsiMeetViewListener? = null
    private var url: String? = null

    fun setListener(listener: JitsiMeetViewListener?) {
        this.listener = listener
    }

    fun join(options: JitsiMeetConferenceOptions) {
        val joinUrl = "${options.serverURL}/${options.room}"
        url = joinUrl
        handler.post {
            listener?.onConferenceWillJoin(mutableMapOf<String, Any>("url" to joinUrl))
            listener?.onConferenceJoined(mutableMapOf<String, Any>("url" to joinUrl))
        }
    }

    fun leave() {
        val leftUrl = url ?: return
        url = null
        handler.post { listener?.onConferenceTerminated(mutableMapOf<String, Any>("url" to leftUrl)) }
    }

    /** Ends a conference still running, then lets the view go. */
    fun dispose() {
        handler.removeCallbacksAndMessages(null)
        url?.let { listener?.onConferenceTerminated(mutableMapOf<String, Any>("url" to it)) }
        url = null
        listener = null
    }
}
