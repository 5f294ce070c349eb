/*
 * Shows the ringing screen for a call. It waits for the call socket to connect, then reads the
 * caller details from the intent extras. The host asks for a room to be created; the other side
 * signs in to the room and gets an answer button. Socket callbacks decide the outcome: start hands
 * roomID and dialType to RTCActivity, while busy, noReply and created stop the ringing, disconnect
 * and show a dialog whose click closes the screen. A one-shot timer ends the ringing, and
 * onDestroy releases the ringtone, vibration and timer and disconnects the socket unless the call
 * was handed over.
 */
package lab.italkutalk.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Observable
import java.util.Observer
import java.util.Timer
import java.util.TimerTask

import lab.italkutalk.R
import lab.italkutalk.data.NotifyMsg
import lab.italkutalk.helper.setLanguage
import lab.italkutalk.manager.DataManager
import lab.italkutalk.manager.DialogManager
import lab.italkutalk.manager.SocketManager
import lab.italkutalk.tool.AsyncImageLoader
import lab.italkutalk.tool.Method
import lab.italkutalk.tool.PERMISSION_CAMERA
import lab.italkutalk.tool.PERMISSION_RECORD_AUDIO

class CallingActivity : AppCompatActivity() ,Observer{
    /**
     * timer and timerTask are set only in startTimer, after the socket connects, so cancelTimer
     * checks isInitialized and does nothing before then.
     */
    private lateinit var timer:Timer
    private lateinit var timerTask: TimerTask
    private var vibrator: Vibrator? = null
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * roomID stays unset until initAfterConnected runs; update checks isInitialized before
     * comparing against it.
     */
    private lateinit var roomID:String
    /**
     * Set to true only just before handing over to RTCActivity, so onDestroy leaves the socket
     * connected for the call screen.
     */
    private var isStartToCall = false
    /**
     * Keeps 1 until initAfterConnected reads DialType from the extras; getInt gives 0 if that key
     * is absent.
     */
    private var dialType = 1

    /**
     * Applies setLanguage to the configuration before the base context is built, so every
     * getString in this screen resolves in the chosen language.
     */
    override fun attachBaseContext(newBase: Context) {
        val config = newBase.resources.configuration
        setLanguage(config,newBase)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calling)
        window.statusBarColor = getColor(R.color.status_bar_color)
        // Registered here and removed in onDestroy, so update only fires while this screen exists.
        DataManager.instance.addObserver(this)
        turnScreenOn()
        // All screen setup and socket emits wait for the connect callback; until then only the
        // layout defaults are shown.
        SocketManager.callInstance.connect(object : SocketManager.SocketStatus{
            override fun connect() {
                initAfterConnected()
            }

            override fun start(socket: Array<Any?>) {
                val intent = Intent(applicationContext, RTCActivity::class.java)
                // The intent is started from the application context, which is why the new-task
                // flag is needed.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val bundle = Bundle()
                bundle.putString("RoomID",roomID)
                bundle.putInt("DialType",dialType)

                // Must be set before finish, because finish leads to onDestroy, which would
                // otherwise disconnect the socket the next screen uses.
                isStartToCall = true
                startActivity(intent.putExtras(bundle))
                finish()
            }

            override fun cancel() {
                finish()
            }

            override fun reject() {
                finish()
            }

            override fun busy() {
                // The timer and ringing stop before the dialog appears, so the timeout cannot fire
                // a second dialog or a second emit while this one is open.
                cancelTimer()
                cancelVibratorAndSound()
                SocketManager.callInstance.disconnect()
                DialogManager.instance.showMessage(this@CallingActivity,getString(R.string.video_learn_target_busy))?.setOnClickListener {
                    DialogManager.instance.cancelDialog()
                    finish()
                }
            }

            override fun noReply() {
                cancelTimer()
                cancelVibratorAndSound()
                SocketManager.callInstance.disconnect()
                DialogManager.instance.showMessage(this@CallingActivity,getString(R.string.video_learn_target_no_reply))?.setOnClickListener {
                    DialogManager.instance.cancelDialog()
                    finish()
                }
            }

            override fun disconnect() {
            }

            override fun joined() {
                finish()
            }

            override fun rejected() {
                finish()
            }

            override fun created() {
                cancelTimer()
                cancelVibratorAndSound()
                SocketManager.callInstance.disconnect()
                DialogManager.instance.showMessage(this@CallingActivity,getString(R.string.video_learn_target_created))?.setOnClickListener {
                    DialogManager.instance.cancelDialog()
                    finish()
                }
            }

            // On a connect error the socket is disconnected and the hidden tv_hint is revealed;
            // tapping it closes the screen.
            override fun EVENT_CONNECT_ERROR() {
                super.EVENT_CONNECT_ERROR()
                SocketManager.callInstance.disconnect()
                findViewById<TextView>(R.id.tv_hint).setOnClickListener{
                    finish()
                }
                findViewById<TextView>(R.id.tv_hint).visibility = View.VISIBLE
            }

        })

    }

    override fun onDestroy() {
        // isStartToCall is false on every exit except a successful start, so those paths all
        // disconnect here.
        if(!isStartToCall){
            SocketManager.callInstance.disconnect()
        }

        DataManager.instance.deleteObserver(this)
        cancelTimer()
        cancelVibratorAndSound()
        Log.e("CallingActivity","onDestroy")
        super.onDestroy()
    }

    /**
     * Nothing is written to outState and super is not called, so no instance state is saved for
     * this screen.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when(requestCode) {
            1 -> {
                // Only request code 1 is handled. If any requested permission is denied, the call
                // is rejected and the screen closes; an empty result array passes the any check
                // and changes nothing.
                if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
                    Toast.makeText(this, getString(R.string.video_learn_no_permission), Toast.LENGTH_SHORT).show()
                    SocketManager.callInstance.emit(SocketManager.CallEmitType.Reject,roomID)
                    finish()
                }
            }
        }
    }

    override fun update(o: Observable?, arg: Any?) {
        if(arg is NotifyMsg){
            // Mode 105 closes the screen only when it names this room; messages for other rooms
            // are ignored.
            if(arg.mode == 105 && this::roomID.isInitialized && arg.roomID == roomID){
                finish()
            }
        }
    }

    private fun initAfterConnected(){
        // With no extras nothing is set up: no ringtone, no vibration, no timer, and roomID stays
        // unset.
        val extras = intent.extras

        extras?.let {
            val isHost = it.getBoolean("isHost")
            val targetId = it.getString("targetID")

            // A missing RoomID becomes an empty string, which is then sent in every emit.
            roomID = it.getString("RoomID")?:""
            dialType = it.getInt("DialType")

            AsyncImageLoader.loadImage(findViewById<CircleImageView>(R.id.img_person), it.getString("Photo")?:"")
            findViewById<TextView>(R.id.tv_name).text = it.getString("Name")
            findViewById<TextView>(R.id.tv_flag).text = getString(R.string.voice_call)
            findViewById<TextView>(R.id.tv_ok).visibility = if(isHost) View.GONE else  View.VISIBLE
            findViewById<TextView>(R.id.tv_cancel).visibility = View.VISIBLE

            // The host's cancel passes false as the last argument, while the host timeout passes
            // true. The other side sends Reject instead.
            findViewById<TextView>(R.id.tv_cancel).setOnClickListener { _ ->
                if(isHost) {
                    SocketManager.callInstance.emit(SocketManager.CallEmitType.Cancel,roomID,null,null,false)
                }else{
                    SocketManager.callInstance.emit(SocketManager.CallEmitType.Reject,roomID)
                }
                finish() }

            // The non-host side vibrates, asks for microphone and camera, and signs in to the
            // room. Pressing answer only emits Join; the screen is closed later by a socket
            // callback such as start or joined.
            if(!isHost) {
                vibrate()

                requestPermission()
                SocketManager.callInstance.emit(SocketManager.CallEmitType.Sign,roomID,targetId)

                findViewById<TextView>(R.id.tv_ok).setOnClickListener { _ ->
                    SocketManager.callInstance.emit(SocketManager.CallEmitType.Join,roomID) }
            }else{
                SocketManager.callInstance.emit(SocketManager.CallEmitType.Create,roomID,targetId,dialType)
            }

            playSound()
            startTimer(isHost)
        }

    }

    private fun requestPermission(){
        Method.requestPermission(this,PERMISSION_RECORD_AUDIO, PERMISSION_CAMERA)
    }

    private fun turnScreenOn() {
        // Android versions above 26 use the activity methods. Older ones use the window flags,
        // which also dismiss the keyguard.
        if (Build.VERSION.SDK_INT > 26) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        }
    }

    private fun startTimer(isHost:Boolean) {
        // The true argument makes the timer thread a daemon, so it does not keep the process
        // alive.
        timer = Timer(true)
        timerTask = object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // On timeout the host cancels with true, disconnects and shows the no-reply
                    // dialog. The other side emits NoReply and closes at once.
                    if(isHost){
                        SocketManager.callInstance.emit(SocketManager.CallEmitType.Cancel,roomID,null,null,true)
                        SocketManager.callInstance.disconnect()
                        cancelVibratorAndSound()
                        DialogManager.instance.showMessage(this@CallingActivity,getString(R.string.video_learn_target_no_reply))?.setOnClickListener {
                            DialogManager.instance.cancelDialog()
                            finish()
                        }
                    }else{
                        SocketManager.callInstance.emit(SocketManager.CallEmitType.NoReply,roomID)
                        finish()
                    }

                }

            }
        }

        // The host rings longer than the other side. For example, 30L for the host gives a delay
        // of 30 × 1000 = 30000 ms, and the task runs once.
        val t = if(isHost) 30L else 20L
        timer.schedule(timerTask, t * 1000,)
        Log.e("debug", "isHost:$isHost \u8A08\u6642\u958B\u59CB")
    }

    private fun cancelTimer() {
        if(this::timer.isInitialized && this::timerTask.isInitialized){
            // Cancelling both the Timer and the task stops a pending run, and purge drops the
            // cancelled task from the queue.
            timer.cancel()
            timer.purge()
            timerTask.cancel()
        }
    }


    /**
     * Timings alternate starting with a pause: wait 500, buzz 500, wait 500, buzz 750, wait 500,
     * buzz 1000, a 3750 ms cycle. Repeat index 0 loops from the start until cancel is called.
     */
    private  fun vibrate() {
        vibrator = applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(
                VibrationEffect.createWaveform(
                    longArrayOf(
                        500,
                        500,
                        500,
                        750,
                        500,
                        1000
                    ), 0
                )
            )
        } else {
            vibrator?.vibrate(longArrayOf(500, 500, 500, 750, 500, 1000), 0)
        }
    }

    private fun playSound() {
        // The ringtone is a raw resource addressed through an android.resource URI built from the
        // package name and resource id.
        val sound = Uri.parse("android.resource://" + packageName + "/" + R.raw.call)
        mMediaPlayer = MediaPlayer()
        mMediaPlayer?.setDataSource(this, sound)
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        // Ringtone attributes are applied only when the ring stream volume is not zero; otherwise
        // the player keeps its default attributes.
        if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
            val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
            mMediaPlayer?.setAudioAttributes(audioAttributes)
        }
        mMediaPlayer?.isLooping = true
        // prepare is synchronous, so start can follow at once; with looping on, the sound plays
        // until cancelVibratorAndSound.
        mMediaPlayer?.prepare()
        mMediaPlayer?.start()
    }

    private fun cancelVibratorAndSound(){
        // Both fields are nulled after release, so the repeated calls from the busy, timeout and
        // onDestroy paths become no-ops.
        mMediaPlayer?.stop()
        mMediaPlayer?.release()
        mMediaPlayer = null
        vibrator?.cancel()
        vibrator = null
    }
}
