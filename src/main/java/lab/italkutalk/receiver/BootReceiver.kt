/*
 * Runs after boot and re-schedules one wake-up alarm per stored class for the current user, ten
 * minutes before the class starts. Each alarm carries a bundle to AlarmReceiver. Class times and
 * room IDs come from DataManager as two lists that are paired by position.
 */
package lab.italkutalk.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import lab.italkutalk.manager.DataManager
import lab.italkutalk.tool.Method

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val tag = this.javaClass.simpleName
        Method.logE(tag, "onReceive")

        if (context == null || intent == null) return

        val alarmIntent = Intent(context, AlarmReceiver::class.java)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        DataManager.instance.sp?.let { sp ->
            val ui = sp.userID

            DataManager.instance.getClassClock(ui) { ct, ri ->
                if (ct == null || ri == null) return@getClassClock

                // i indexes ri in step with ct, so ri must hold at least as many entries as ct, in
                // the same order.
                var i = 0
                ct.forEach{ cT ->
                    val bundle = Bundle()
                    bundle.putString("RoomID", ri[i])
                    bundle.putLong("Time", cT.toLong())
                    bundle.putBoolean("IsRated", true)
                    bundle.putBoolean("IsTeacher", false)
                    bundle.putLong("LastClassTime", cT.toLong())
                    alarmIntent.putExtra("ClassClock", bundle)

                    val pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_ONE_SHOT)
                    // Example: a class time of 900000 ms gives an alarm at 300000 ms. RTC_WAKEUP
                    // reads this as wall-clock time and wakes the device.
                    val alarmTime = cT.toLong() - 600000 //set alarm trigger to 10 min before class

                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent)
                    i++
                }
            }
        }
    }
}
