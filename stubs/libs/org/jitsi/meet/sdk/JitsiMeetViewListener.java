// Stand-in for org.jitsi.meet.sdk.JitsiMeetViewListener (Jitsi Meet SDK, not served): conference
// events of a JitsiMeetView.
package org.jitsi.meet.sdk;

import java.util.Map;

public interface JitsiMeetViewListener {
    void onConferenceWillJoin(Map<String, Object> data);

    void onConferenceJoined(Map<String, Object> data);

    void onConferenceTerminated(Map<String, Object> data);
}
