/*
 * Hosts a Jitsi Meet call for the room named by the "RoomID" extra and forwards each lifecycle
 * event to JitsiMeetActivityDelegate. The meeting view is added to fl_meet only after the
 * conference is joined, and until then tv_hint is shown. Socket callbacks that end the call show a
 * finish hint and leave the meeting. The resulting termination finishes the activity. onDestroy
 * sends Finish over the call socket only when this side ended the call, then disconnects.
 */
package lab.italkutalk.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.facebook.react.modules.core.PermissionListener
import java.net.URL
import lab.italkutalk.R
import lab.italkutalk.helper.setLanguage
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.SocketManager
import org.jitsi.meet.sdk.JitsiMeetActivityDelegate
import org.jitsi.meet.sdk.JitsiMeetActivityInterface
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import org.jitsi.meet.sdk.JitsiMeetUserInfo
import org.jitsi.meet.sdk.JitsiMeetView
import org.jitsi.meet.sdk.JitsiMeetViewListener

class RTCActivity: FragmentActivity(), JitsiMeetActivityInterface {

  /**
   * Set only when the extras contain RoomID. onDestroy checks isInitialized before using it.
   */
  private lateinit var roomID: String
  /**
   * Null when there is no RoomID, and again after onDestroy disposes it.
   */
  private var view: JitsiMeetView? = null
  private var dialType = 1
  /**
   * Set by the socket callbacks, so onDestroy does not echo Finish back to a call the other side
   * already closed.
   */
  private var isTargetClose = false

  override fun attachBaseContext(newBase: Context) {
    val configuration = newBase.resources.configuration
    setLanguage(configuration, newBase)
    super.attachBaseContext(newBase.createConfigurationContext(configuration))
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    JitsiMeetActivityDelegate.onActivityResult(this, requestCode, resultCode, data)
  }

  /**
   * Back is left entirely to the Jitsi delegate, and super is not called.
   */
  override fun onBackPressed() {
    JitsiMeetActivityDelegate.onBackPressed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_rtc)
    intent?.extras?.let { extras ->
      extras.getString("RoomID")?.let { roomID ->
        this.roomID = roomID
        dialType = extras.getInt("DialType")
        view = JitsiMeetView(this)
        val userInfo = JitsiMeetUserInfo()
        userInfo.displayName = DataManager.getInstance().sp?.name
        DataManager.getInstance().sp?.photo?.let {
          // A photo that contains neither scheme leaves the avatar unset, and the default avatar
          // is used.
          if (it.isNotEmpty() && (it.contains("http://") || it.contains("https://"))) {
            userInfo.avatar = URL(it)
          }
        }
        // The call always starts audio-only, whatever DialType was passed
        dialType = 0
        // Call integration is off, and because dialType is 0, setAudioOnly receives true.
        val options = JitsiMeetConferenceOptions.Builder()
          .setServerURL(URL("https://meet.app.example"))
          .setFeatureFlag("call-integration.enabled", false)
          .setUserInfo(userInfo)
          .setRoom(roomID)
          .setAudioOnly(dialType == 0)
          .setSubject(getString(R.string.partner_video_learn))
          .build()

        view?.join(options)

        view?.setListener(object : JitsiMeetViewListener{
          // Fires after leave() from the socket callbacks or when the user ends the call. finish()
          // then leads to onDestroy.
          override fun onConferenceTerminated(map: MutableMap<String, Any>?) {
            Log.e("onConferenceTerminated", "$map")
            finish()
          }

          override fun onConferenceJoined(map: MutableMap<String, Any>?) {
            Log.e("onConferenceJoined", "$map")
            // The view is attached here, not in onCreate, so the hint text stays visible while
            // joining.
            findViewById<TextView>(R.id.tv_hint).visibility = View.GONE
            findViewById<FrameLayout>(R.id.fl_meet).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fl_meet).addView(view)
          }

          override fun onConferenceWillJoin(map: MutableMap<String, Any>?) {
            Log.e("onConferenceWillJoin", "$map")
          }

        })

        SocketManager.callInstance.setCallbackListener(object: SocketManager.SocketStatus {
          override fun connect() {
          }

          override fun disconnect() {
          }

          // forceFinish and finishCall do the same thing. isTargetClose is set before leave(), so
          // it is already true when termination reaches onDestroy.
          override fun forceFinish() {
              findViewById<TextView>(R.id.tv_hint).text = getString(R.string.video_learn_finish)
              findViewById<TextView>(R.id.tv_hint).visibility = View.VISIBLE
              findViewById<FrameLayout>(R.id.fl_meet).visibility = View.GONE
              isTargetClose = true
              view?.leave()
          }

          override fun finishCall() {
            findViewById<TextView>(R.id.tv_hint).text = getString(R.string.video_learn_finish)
            findViewById<TextView>(R.id.tv_hint).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fl_meet).visibility = View.GONE
            isTargetClose = true
            view?.leave()
          }
        })
      }
    }
  }

  /**
   * The view is disposed first. Finish is emitted only for a call that this side closed and that
   * has a known room. The delegate is then told the host is gone, and finally the call socket
   * disconnects.
   */
  override fun onDestroy() {
    view?.dispose()
    view = null
    if (!isTargetClose && ::roomID.isInitialized) {
      SocketManager.callInstance.emit(SocketManager.CallEmitType.Finish, roomID)
    }
    JitsiMeetActivityDelegate.onHostDestroy(this)
    SocketManager.callInstance.disconnect()
    Log.e("RTCActivity", "onDestroy")
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    JitsiMeetActivityDelegate.onNewIntent(intent)
  }

  /**
   * Permission results go only to the Jitsi delegate, without calling super.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    JitsiMeetActivityDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  override fun onResume() {
    super.onResume()
    JitsiMeetActivityDelegate.onHostResume(this)
  }

  /**
   * Jitsi is told the host paused on onStop, not on onPause.
   */
  override fun onStop() {
    super.onStop()
    JitsiMeetActivityDelegate.onHostPause(this)
  }

  override fun requestPermissions(permissions: Array<String>?, requestCode: Int, listener: PermissionListener?) {
  }
}
