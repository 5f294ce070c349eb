/*
 * Serves as the shared base for the app's activities. It attaches a context whose configuration
 * has passed through setLanguage, paints the status and navigation bars black, and keeps the
 * activity subscribed to DataManager's observable while it is visible. While resumed it also owns
 * a connectivity receiver whose callback updates the flag read by getNetwork. Each BaseRespond
 * pushed through update is routed by status to a forced restart, an update prompt, a toast or
 * nothing. Subclasses also get helpers for restarting at PermissionActivity, clearing
 * notifications, and scheduling or cancelling the class alarm.
 */
package lab.italkutalk.activity

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.util.Observable
import java.util.Observer

import lab.italkutalk.R
import lab.italkutalk.data.BaseRespond
import lab.italkutalk.helper.setLanguage
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.receiver.AlarmReceiver
import lab.italkutalk.receiver.NetBroadcastReceiver

abstract class BaseActivity : AppCompatActivity(), Observer {

    /**
     * Non-null only between onResume and onStop; the null check in onResume and the reset in
     * onStop keep it registered at most once.
     */
    private var receiver: NetBroadcastReceiver? = null
    private val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
    /**
     * Last connectivity state reported by the receiver; it starts true, so getNetwork answers true
     * until the first broadcast arrives.
     */
    private var netWork = true

    override fun attachBaseContext(base: Context) {
        val resources = base.resources
        val configuration = resources.configuration
        // The configuration handed to setLanguage is the one used to build the attached context,
        // so every resource lookup in the activity sees whatever setLanguage wrote into it.
        setLanguage(configuration, base)
        val context = base.createConfigurationContext(configuration)
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = getColor(R.color.black)
        window.navigationBarColor = getColor(R.color.black)
        DataManager.instance.addObserver(this)
    }

    override fun onResume() {
        super.onResume()
        // java.util.Observable ignores an observer it already holds, so adding here as well as in
        // onCreate does not duplicate updates, and it re-subscribes after onStop removed the
        // observer.
        DataManager.instance.addObserver(this)
        if (receiver == null) {
            receiver = NetBroadcastReceiver()
            registerReceiver(receiver, filter)
            receiver?.setNetConnectedListener(object : NetBroadcastReceiver.NetConnectedListener {
                override fun netContent(isConnected: Boolean) {
                    netWork = isConnected
                }
            })
        }
    }

    override fun onStop() {
        super.onStop()
        // A stopped but not destroyed activity therefore receives no BaseRespond updates until it
        // resumes.
        DataManager.instance.deleteObserver(this)
        receiver?.let {
            unregisterReceiver(it)
            receiver = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Asks DialogManager to dismiss all its dialogs so none stay open after this activity is
        // gone.
        DialogManager.instance.dismissAll()
    }

    // Instance state is intentionally not saved.
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
    }

    /**
     * Notifications arrive on whichever thread calls notifyObservers, so all UI work below is
     * posted with runOnUiThread. Only BaseRespond arguments are handled, and the first matching
     * status branch wins.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is BaseRespond) {
            when {
                arg.status == 2 -> {
                    // Status 2: this activity stops observing first, then local data,
                    // notifications and the pending alarm are cleared before the dialog appears;
                    // its button restarts the app, flagging MainActivity beforehand when that is
                    // the current activity.
                    DataManager.instance.deleteObserver(this)
                    DataManager.instance.cleanLocalData()
                    cleanNotification()
                    cancelAlarm()
                    runOnUiThread {
                        DialogManager.instance.showMessage(this, getString(R.string.key_expire))?.setOnClickListener {
                            DialogManager.instance.cancelDialog()
                            if (this is MainActivity) this.setRestart(true)
                            reStartApp()
                        }
                    }
                }
                arg.status == 69 -> {
                    runOnUiThread {
                        // Status 69: the dialog button opens the app's store listing through
                        // ACTION_VIEW and finishes this activity.
                        DialogManager.instance.showMessage(this, getString(R.string.app_update_info))?.setOnClickListener {
                            DialogManager.instance.cancelDialog()
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=lab.italkutalk")))
                            finish()
                        }
                    }
                }
                (arg.status != 0) && (arg.status != 1) && (arg.status != 17) && (arg.status != 24) -> {
                    // Statuses 0, 1, 17 and 24 never reach here; of the rest, 31 through 34, 70,
                    // 72 and 88 are also silent. For example 33 fails both range tests and shows
                    // nothing, while 40 passes and shows a toast.
                    if ((31 > arg.status || arg.status > 34) && (arg.status != 70) && (arg.status != 72) && (arg.status != 88))
                        runOnUiThread {
                            // Statuses 6, 16, 20 and 36 map to fixed strings; any other uses the
                            // first server message, or a generic string when errMsgs is empty.
                            val key = when (arg.status) {
                                6 -> getString(R.string.send_email_repeat)
                                16 -> getString(R.string.password_format_error)
                                20 -> getString(R.string.no_such_users_found)
                                36 -> getString(R.string.partner_relation_has_dismiss)
                                else -> if (arg.errMsgs.isNotEmpty()) arg.errMsgs[0] else getString(R.string.unexplained_error)
                            }
                            Toast.makeText(this, key, Toast.LENGTH_SHORT).show()
                        }
                }
            }
        }
    }

    fun getNetwork(): Boolean {
        return netWork
    }

    fun reStartApp() {
        val intent = Intent(baseContext, PermissionActivity::class.java)
        intent.putExtra("Restart", true)
        // CLEAR_TASK together with NEW_TASK drops every activity in the task, so
        // PermissionActivity starts alone with the Restart extra set.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * Cancels every notification this app has posted.
     */
    fun cleanNotification() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    /**
     * Schedules an RTC_WAKEUP alarm that broadcasts to AlarmReceiver ten minutes before time,
     * which is therefore a wall-clock timestamp in milliseconds.
     */
    fun setAlarm(time: Long, roomID: String) {
        val alarmIntent = Intent(this, AlarmReceiver::class.java)
        val bundle = Bundle().also {
            it.putString("RoomID", roomID)
            it.putLong("Time", time)
            it.putBoolean("IsRated", true)
            it.putBoolean("IsTeacher", false)
            it.putLong("LastClassTime", time)
        }
        // All values travel in one bundle under ClassClock; LastClassTime repeats time, and the
        // two flags are fixed.
        alarmIntent.putExtra("ClassClock", bundle)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // 10 * 60 * 1000 is 600000 ms, so for time 2,000,000,600,000 the alarm fires at
        // 2,000,000,000,000; request code 0 and this intent are what cancelAlarm rebuilds to find
        // it.
        alarmManager.set(AlarmManager.RTC_WAKEUP, (time - (10 * 60 * 1000)), PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT))
    }

    fun cancelAlarm() {
        val alarmIntent = Intent(this, AlarmReceiver::class.java)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // PendingIntent matching ignores extras, so this same intent with request code 0 and the
        // same flag matches the one built in setAlarm.
        alarmManager.cancel(PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT))
    }

}
