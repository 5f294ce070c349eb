// Stand-in for org.jitsi.meet.sdk.JitsiMeetConferenceOptions (Jitsi Meet SDK, not served): the
// conference to join.
package org.jitsi.meet.sdk

import java.net.URL

/**
 * Holds the conference options; the real builder also offers setters for a token and for muting
 * audio or video.
 */
class JitsiMeetConferenceOptions private constructor(
    val serverURL: URL?,
    val room: String?,
    val subject: String?,
    val audioOnly: Boolean,
    val userInfo: JitsiMeetUserInfo?,
    val featureFlags: Map<String, Boolean>
) {
    class Builder {
        private var serverURL: URL? = null
        private var room: String? = null
        private var subject: String? = null
        private var audioOnly = false
        private var userInfo: JitsiMeetUserInfo? = null
        private val featureFlags = HashMap<String, Boolean>()

        fun setServerURL(url: URL) = apply { serverURL = url }
        fun setRoom(room: String) = apply { this.room = room }
        fun setSubject(subject: String) = apply { this.subject = subject }
        fun setAudioOnly(audioOnly: Boolean) = apply { this.audioOnly = audioOnly }
        fun setUserInfo(userInfo: JitsiMeetUserInfo) = apply { this.userInfo = userInfo }
        fun setFeatureFlag(flag: String, value: Boolean) = apply { featureFlags[flag] = value }
        fun build() = JitsiMeetConferenceOptions(serverURL, room, subject, audioOnly, userInfo, featureFlags)
    }
}
