/*
 * Prepares the app before MainActivity opens. attachBaseContext passes the configuration to
 * setLanguage before any resource is read. onCreate then records the "Restart" flag, registers the
 * notification channels and starts building the converter map on a worker thread. onStart hands
 * off to MainActivity and forwards that flag. A Play in-app update check routes an immediate
 * update back through onActivityResult with request code 999.
 */
package lab.italkutalk.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import lab.italkutalk.R
import lab.italkutalk.data.exception.ExceptionLogReq
import lab.italkutalk.helper.setLanguage
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.tool.Method

/**
 * Shows a launch screen, creates the notification channels on API 26+, then opens MainActivity
 * after a 500 ms delay. This activity finishes once MainActivity starts.
 */
class PermissionActivity : AppCompatActivity() {

    private var dialog: AlertDialog? = null

    /**
     * Read from the "Restart" launch extra and forwarded to MainActivity. It stays false when the
     * intent has no extras.
     */
    private var isRestart = false

    /**
     * The configuration is handed to setLanguage before createConfigurationContext builds the
     * wrapped context, so whatever setLanguage changes applies to every resource lookup in this
     * activity.
     */
    override fun attachBaseContext(newBase: Context) {
        val configuration = newBase.resources.configuration
        setLanguage(configuration, newBase)
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)
        window.statusBarColor = getColor(R.color.status_bar_color)

        intent.extras?.let {
            // getBoolean returns false when the key is absent.
            isRestart = it.getBoolean("Restart")
        }

        // NotificationChannel exists only from API 26, so older devices skip this block. Android
        // keeps the importance and sound of a channel ID that already exists, so repeat launches
        // do not change the user's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val mChannelId = "Notice"
            val channelName = "Notice"
            // Notice uses default importance, the system notification sound and private
            // lock-screen visibility. Clock uses high importance, a bundled alarm tone and public
            // visibility.
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(mChannelId, channelName, importance)
            mChannel.description = "Notice"
            mChannel.enableLights(true)
            mChannel.lightColor = Color.GREEN
            mChannel.enableVibration(true)
            mChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            notificationManager.createNotificationChannel(mChannel)

            val clockChannelName = "Clock"
            val clockImportance = NotificationManager.IMPORTANCE_HIGH
            // The Clock channel uses its name as its ID.
            val clockChannel = NotificationChannel(clockChannelName, clockChannelName, clockImportance)
            clockChannel.description = clockChannelName
            clockChannel.enableLights(true)
            clockChannel.lightColor = Color.GREEN
            clockChannel.enableVibration(true)
            // USAGE_ALARM makes the Clock sound play as an alarm rather than as a notification.
            val audioAttributes =  AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            clockChannel.setSound(Uri.parse("android.resource://$packageName/${R.raw.alarm}"), audioAttributes)
            clockChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(clockChannel)
        }
        // Runs off the main thread so onCreate is not blocked, and nothing here waits for it to
        // finish.
        Thread(Runnable {
            Method.initZhConverterMap(this@PermissionActivity)
        }).start()
    }

    override fun onStart() {
        super.onStart()
        // MainActivity opens after 500 ms and this screen finishes, so back does not return here.
        Handler().postDelayed({
            startActivity(Intent(this@PermissionActivity, MainActivity::class.java).putExtra("Restart", isRestart))
            finish()
        }, 500)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 999 is the request code checkVersion passes to startUpdateFlowForResult. Only an
        // accepted update flow opens MainActivity here.
        if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            Handler().postDelayed({
                startActivity(Intent(this@PermissionActivity, MainActivity::class.java))
            }, 500)
        }
    }

    /**
     * Asks Play for update info. If an update is available and IMMEDIATE is allowed, the
     * full-screen flow starts. If it is not allowed, a dialog links to the store listing. When no
     * update is available, or the query fails, MainActivity opens after 500 ms.
     */
    private fun checkVersion() {
        val appUpdateManager =  AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() ==
                UpdateAvailability.UPDATE_AVAILABLE) {
                Method.logE("In App Update", "有可用更新")
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    Method.logE("In App Update", "立即更新")
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 999)
                } else {
                    val messageView = DialogManager.getInstance()
                        .showMessage(this@PermissionActivity, getString(R.string.app_update_info))
                    // The click closes the dialog, opens the store page and finishes this screen,
                    // so MainActivity is not started on this path.
                    messageView?.setOnClickListener {
                        DialogManager.getInstance().cancelDialog()
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=lab.italkutalk")))
                        finish()
                    }
                }
            } else {
                Method.logE("In App Update", "無可用更新")
                Handler().postDelayed({
                    startActivity(Intent(this@PermissionActivity, MainActivity::class.java).putExtra("Restart", isRestart))
                }, 500)
            }
        }
        appUpdateInfoTask.addOnFailureListener {
            // The failure is logged through DataManager, and the launch then continues as if no
            // update were available.
            DataManager.getInstance().doExceptionLog(ExceptionLogReq("PermissionActivity_Firebase", "$it"))
            Method.logE("In App Update", "${it?.localizedMessage}")
            Handler().postDelayed({
                startActivity(Intent(this@PermissionActivity, MainActivity::class.java).putExtra("Restart", isRestart))
            }, 500)
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {

    }

}
