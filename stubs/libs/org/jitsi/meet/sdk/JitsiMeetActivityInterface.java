// Stand-in for org.jitsi.meet.sdk.JitsiMeetActivityInterface (Jitsi Meet SDK, not served): an
// activity that hosts a JitsiMeetView.
package org.jitsi.meet.sdk;

import com.facebook.react.modules.core.PermissionListener;

public interface JitsiMeetActivityInterface {
    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
