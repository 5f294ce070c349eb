// Stand-in for org.jitsi.meet.sdk.JitsiMeetUserInfo (Jitsi Meet SDK, not served): who joins.
package org.jitsi.meet.sdk

import java.net.URL

class JitsiMeetUserInfo {
    var displayName: String? = null
    var avatar: URL? = null
}
