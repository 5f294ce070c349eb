// Stand-in for org.jitsi.meet.sdk.JitsiMeetActivityDelegate (Jitsi Meet SDK, not served): the
// host activity forwards its events here. Without the conference engine only back matters: it
// leaves the screen, as the engine's default back handling does.
package org.jitsi.meet.sdk

import android.app.Activity
import android.content.Intent

object JitsiMeetActivityDelegate {
    private var host: Activity? = null

    @JvmStatic
    fun onHostResume(activity: Activity) {
        host = activity
    }

    @JvmStatic
    fun onHostPause(activity: Activity) {
        if (host === activity) host = null
    }

    @JvmStatic
    fun onHostDestroy(activity: Activity) {
        if (host === activity) host = null
    }

    @JvmStatic
    fun onBackPressed() {
        host?.finish()
    }

    @JvmStatic
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    @JvmStatic
    fun onNewIntent(intent: Intent) {}

    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
}
