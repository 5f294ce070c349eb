/*
 * Runs when a scheduled class alarm fires. It posts a class notification with the app's bell sound
 * that opens MainActivity with the alarm's "ClassClock" bundle, then deletes that class from the
 * stored class clock lists. The "Time" (Long) and "RoomID" (String) keys it reads are the ones
 * BootReceiver puts in the bundle, so both files must use the same keys.
 */
package lab.italkutalk.receiver

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import lab.italkutalk.R
import lab.italkutalk.activity.MainActivity
import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val tag = this.javaClass.simpleName
        Method.logE(tag, "onReceive")

        if (context == null || intent == null) return

        val bundle = intent.extras?.getBundle("ClassClock")
        val mIntent = Intent(context, MainActivity::class.java).putExtra("ClassClock", bundle).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code is the current time in milliseconds truncated to an Int, so each
        // notification gets its own PendingIntent. After truncation the code may be negative.
        val pIntent = PendingIntent.getActivity(context, System.currentTimeMillis().toInt(), mIntent, PendingIntent.FLAG_ONE_SHOT)

        val notificationBuilder = NotificationCompat.Builder(context, "Notice")
            .setSmallIcon(R.drawable.italk).setColor(context.resources.getColor(R.color.colorPrimaryDark, context.theme))
            .setContentTitle(context.getString(R.string.class_notification)).setContentText("")
            .setTicker("").setSound(Uri.parse("android.resource://" + context.packageName + "/" + R.raw.bell))
            .setAutoCancel(true).setContentIntent(pIntent).setPriority(NotificationCompat.PRIORITY_MAX)

        // From Android O on, sound and vibration come from the "Notice" channel, so builder
        // defaults are only set on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL)
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 0 with no tag means a new class notification replaces any one still showing.
        notificationManager.notify(0, notificationBuilder.build())

        //remove user class from datastore
        DataManager.instance.sp?.let { sp ->
            val ui = sp.userID

            DataManager.instance.getClassClock(ui) { ct, ri ->
                if (ct != null && ri != null) {
                    // Times are kept as strings, so the Long from the bundle is converted back
                    // with toString to match. The lists are saved only when both were loaded.
                    ct.remove(bundle?.getLong("Time").toString())
                    ri.remove(bundle?.getString("RoomID"))
                    DataManager.instance.setClassClock(ui, ct, ri)
                }
            }
        }

    }
}
