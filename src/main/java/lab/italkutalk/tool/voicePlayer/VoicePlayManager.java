/*
 * Drives two features: hold-to-record on a view and a queued playlist. For recording, a touch-down
 * arms a Timer that starts the recorder after delayedRecord ms and then counts seconds. Dragging
 * past half the view's height marks the recording as cancelled, and the release decides between
 * cancel, too short and a result. For playback, audioList holds items and AudioPlayer plays the
 * head, while a one-second timer reports progress and, when sound stops, posts nextPlay to drop
 * the head and start the next. The two features share one timer field and countTime, so starting
 * either one cancels the other's timer. The recorder and the record listener are static, so all
 * instances share them.
 */
package lab.italkutalk.tool.voicePlayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import lab.italkutalk.tool.Method;
import lab.italkutalk.tool.voicePlayer.record.AudioRecorder;
import lab.italkutalk.tool.voicePlayer.record.AudioRecorderBuilder;

public class VoicePlayManager {
    private String Tag = "VoicePlayManager";
    private static AudioRecorder mAudioRecorder;//錄音元件
    private AudioPlayer mAudioPlayer;//音效player
    private final Context context;
    private String recordFileName;//錄音路徑
    /**
     * The default of 1000 ms means recording begins one second after touch-down.
     */
    private int delayedRecord = 1000;//長按多久才開始錄音
    private Timer timer;
    /**
     * Counts seconds recorded or seconds played, depending on which feature last reset it.
     */
    int countTime;//計時器
    static RecordPathCallbackListener pathCallbackListener;
    AudioManager audioManager;
    private ArrayList<AudioItem> audioList = new ArrayList<>();//音效列表
    private AudioPlayer.AudioPlayConfig config = new AudioPlayer.AudioPlayConfig();
    /**
     * -1 means the playlist has no limit.
     */
    private int audioListLimit = -1;
    AudioPlayListener audioPlayListener;

    public VoicePlayManager(Context context) {
        this.context = context;
    }



    /**
     * While recording, this reports CALCEL and discards the take before playback is stopped. The
     * timer was armed by whichever call started that recording.
     */
    public void onStop() {
        if (mAudioRecorder != null && mAudioRecorder.isRecording()) {
            pathCallbackListener.onFail(this, RecordPathCallbackListener.FailType.CALCEL);
            timer.cancel();
            onRecordCancel();
        }
        if (timer != null)
            timer.cancel();
        stopPlay();
    }

    /**
     * After this the player's speech engine is shut down, so setAudioPlayer must be called again
     * before playing.
     */
    public void onDestroy() {

        if (mAudioRecorder != null && mAudioRecorder.isRecording()) {
            mAudioRecorder.cancel();
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.cancel();
        }
    }

    //region Audio Record
    public VoicePlayManager setRecordFileName(String recordFileName) {
        this.recordFileName = recordFileName;
        return this;
    }

    /**
     * 設定長按多少後開始錄音
     *
     * @param delayedRecord 毫秒
     * @return
     */
    public VoicePlayManager setDelayedRecord(int delayedRecord) {
        // Timer.schedule rejects a negative delay. Values below zero become 0, which starts
        // recording on the first tick right after touch-down.
        if (delayedRecord < 0) {
            delayedRecord = 0;
        }
        this.delayedRecord = delayedRecord;
        return this;
    }

    /**
     * 設定語音事件
     *
     * @param view
     * @param pathCallbackListener
     */
    public void setOnTouchAudioRecord(View view, RecordPathCallbackListener pathCallbackListener) {
        this.pathCallbackListener = pathCallbackListener;
        // The file name must be set first. Without one, NO_FILENAME is reported at once, the view
        // gets no touch handling and no recorder is built.
        if (recordFileName == null || recordFileName.equals("")) {
            pathCallbackListener.onFail(this, RecordPathCallbackListener.FailType.NO_FILENAME);
        } else {
            view.setOnTouchListener(onTouchListener);
            // Each call builds a fresh recorder that replaces the static one.
            mAudioRecorder = AudioRecorderBuilder.with()
                    .config(AudioRecorder.MediaRecorderConfig.DEFAULT)
                    .fileName
                            (recordFileName)
                    .loggable()
                    .build();
        }
    }

    OnTouchListener onTouchListener = new OnTouchListener() {
        // True while the finger is dragged far enough from where it went down.
        public boolean cancelStatus;
        public float touchlocation;
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Events are handled only when Method.requestPermission returns true. The cast needs
            // the context to be an Activity.
            if (Method.requestPermission((Activity) context, Manifest.permission.RECORD_AUDIO)) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchlocation = event.getY();
                        pathCallbackListener.onInit(VoicePlayManager.this);
                        countTime = 0;
                        cancelStatus = false;
                        if (timer != null) {
                            timer.cancel();
                        }
                        timer = new Timer(true);
                        // The first tick comes after delayedRecord ms and starts recording, with
                        // countTime still 0, and each later tick adds one second. For example,
                        // with a 1000 ms delay and a 3.5 s hold, ticks at 1 s, 2 s and 3 s give
                        // start, 1 and 2, so the release finishes with 2 seconds.
                        timer.schedule(new TimerTask() {
                            public void run() {
                                if (!mAudioRecorder.isRecording()) {
                                    pathCallbackListener.onStart(VoicePlayManager.this, cancelStatus);
                                    onRecordStart();
                                } else {
                                    countTime++;
                                    pathCallbackListener.onProgress(VoicePlayManager.this, countTime, cancelStatus);
                                }
                            }
                        }, delayedRecord, 1000);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float offset = event.getY() - touchlocation;
                        // Integer halving: for a view 200 px tall the threshold is 100, so a drag
                        // of 120 px up or down sets cancel.
                        boolean willCancelStatus = Math.abs(offset) > v.getHeight() / 2;
                        // Progress is sent only when the cancel state flips, carrying the current
                        // seconds, so the UI can switch its hint.
                        if (cancelStatus != willCancelStatus) {
                            pathCallbackListener.onProgress(VoicePlayManager.this, countTime, willCancelStatus);
                        }
                        cancelStatus = willCancelStatus;
                        break;
                    // Always reports CALCEL, even when the delay had not yet passed and nothing
                    // was being recorded.
                    case MotionEvent.ACTION_CANCEL:
                        pathCallbackListener.onFail(VoicePlayManager.this, RecordPathCallbackListener.FailType.CALCEL);
                        onRecordCancel();
                        if (timer != null) {
                            timer.cancel();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.e(Tag, "countTime:" + countTime);
                        // Cancel is checked before duration, so a long take dragged away is still
                        // discarded.
                        if (cancelStatus) {
                            Log.e(Tag, "CALCEL");
                            pathCallbackListener.onFail(VoicePlayManager.this, RecordPathCallbackListener.FailType.CALCEL);
                            onRecordCancel();
                        } else {
                            // A count of 0 means the release came before the start tick, or less
                            // than a second after it. For example, a 1.5 s hold with a 1000 ms
                            // delay gives TO_SHORT.
                            if (countTime == 0) {
                                Log.e(Tag, "TO_SHORT");
                                pathCallbackListener.onFail(VoicePlayManager.this, RecordPathCallbackListener.FailType.TO_SHORT);
                                onRecordCancel();
                            } else {
                                onRecordFinish();
                            }
                        }
                        if (timer != null) {
                            timer.cancel();
                        }
                        break;

                }
            }
            // Always consumes the event, even when permission is refused, so the view runs no
            // click handling of its own.
            return true;
        }
    };

    /**
     * 外部呼叫使用
     *
     * @param pathCallbackListener
     */
    public void onAudioRecordStart(RecordPathCallbackListener pathCallbackListener) {
        // Records without a touch view, using the same timer schedule with cancel never armed;
        // countTime starts again from 0, as for a touch.
        this.pathCallbackListener = pathCallbackListener;
        countTime = 0;
        // Reuses any recorder already built, including one from setOnTouchAudioRecord. Otherwise
        // it builds one with the current file name.
        if (mAudioRecorder == null) {
            mAudioRecorder = AudioRecorderBuilder.with()
                    .config(AudioRecorder.MediaRecorderConfig.DEFAULT)
                    .fileName
                            (recordFileName)
                    .loggable()
                    .build();
        }
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                if (!mAudioRecorder.isRecording()) {
                    pathCallbackListener.onStart(VoicePlayManager.this, false);
                    onRecordStart();
                } else {
                    countTime++;
                    pathCallbackListener.onProgress(VoicePlayManager.this, countTime, false);
                }
            }
        }, delayedRecord, 1000);
    }

    /**
     * 外部呼叫使用
     *
     * @return
     */
    public boolean onAudioRecordStop() {
        // Returns false only when no recorder or listener exists. True does not promise a result,
        // because onRecordFinish acts only while recording and onResult needs at least one second.
        if (mAudioRecorder != null && pathCallbackListener != null) {
            if (timer != null) {
                timer.cancel();
            }
            onRecordFinish();
            return true;
        }
        return false;
    }

    private void onRecordStart() {
        // Opens a Bluetooth SCO link when an A2DP device is on and SCO can be used outside a call.
        // onRecordFinish closes it.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isBluetoothA2dpOn() && audioManager.isBluetoothScoAvailableOffCall()) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
        // This runs on the Timer thread. Only the failure is posted to the main thread, while
        // onStart and onProgress reach the listener directly from the Timer thread.
        mAudioRecorder.start(new AudioRecorder.OnStartListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onException(Exception e) {
                if (timer != null) {
                    timer.cancel();
                }
                new Handler(Looper.getMainLooper()).post(() -> pathCallbackListener.onFail(VoicePlayManager.this, RecordPathCallbackListener.FailType.CALCEL));
            }
        });
    }

    private void onRecordFinish() {
        if (mAudioRecorder.isRecording()) {
            // new Handler() needs the calling thread to have a Looper. The pause comes 500 ms
            // later, and then the file path and countTime are delivered.
            new Handler().postDelayed(() -> mAudioRecorder.pause(new AudioRecorder.OnPauseListener() {
                @Override
                public void onPaused(String activeRecordFileName) {
                    audioManager.stopBluetoothSco();
                    // If a new touch-down resets countTime within that half second, no result is
                    // raised.
                    if (countTime > 0)
                        pathCallbackListener.onResult(VoicePlayManager.this, activeRecordFileName, countTime);
                }

                @Override
                public void onException(Exception e) {
                    audioManager.stopBluetoothSco();
                    pathCallbackListener.onFail(VoicePlayManager.this, RecordPathCallbackListener.FailType.CALCEL);
                }
            }), 500);
        }
    }

    private void onRecordCancel() {
        // The take is discarded by pausing it with empty callbacks, so nothing further is
        // reported.
        if (mAudioRecorder.isRecording()) {
            mAudioRecorder.pause(new AudioRecorder.OnPauseListener() {
                @Override
                public void onPaused(String activeRecordFileName) {
                }

                @Override
                public void onException(Exception e) {

                }
            });
        }
    }
    //endregion


    //region Audio Play
    public VoicePlayManager setTextToSpeech(float rate, Locale language) {
        // These go into the config object passed to AudioPlayer in setAudioPlayer. Because the
        // player keeps that object, later changes still apply to the next spoken item unless
        // another player has been built since.
        config.voiceSpeed = rate;
        config.language = language;
        return this;
    }

    /**
     * 設定播放時長上限
     *
     * @param playTimeLimit
     * @return
     */
    public VoicePlayManager setPlayTimeLimit(int playTimeLimit) {
        config.playTimeLimit = playTimeLimit;
        return this;
    }

    /**
     * 設定播放列表最大數量(不輸入無上限)
     *
     * @param audioListLimit
     * @return
     */
    public VoicePlayManager setAudioListLimit(int audioListLimit) {
        // For example, with a limit of 3 and 3 items queued, the next append clears the list,
        // stops the current item and plays the new one alone. A limit of 0 does this on every
        // append.
        this.audioListLimit = audioListLimit;
        return this;
    }

    /**
     * 播放器
     *
     * @param audioPlayListener
     * @return
     */
    public VoicePlayManager setAudioPlayer(AudioPlayListener audioPlayListener) {
        this.audioPlayListener = audioPlayListener;
        // Each call creates a new player and speech engine. onInit reaches the listener only once
        // the engine initialises without error.
        mAudioPlayer = AudioPlayer.AudioPlayerBuild(context, config, () -> {
            if (audioPlayListener != null)
                audioPlayListener.onInit(VoicePlayManager.this);
        });
        return this;
    }

    /**
     * 立即播放，清空列表
     *
     * @param soundPath
     * @param type
     */
    public void playNow(String soundPath, AudioItem.AudioType type) {
        // The list is cleared before stopping, so the new item is the only entry. The queued stop
        // task runs before the start task.
        audioList.clear();
        stopPlay();
        audioList.add(AudioItem.set(soundPath, type));
        try {
            startPlay(audioList.get(0));
        } catch (Exception e) {
            Log.e(Tag, "playNow " + e.toString());
        }
    }

    /**
     * 追到播放列表上，等待播放
     *
     * @param soundPath
     * @param type
     */
    public void appendToPlayer(String soundPath, AudioItem.AudioType type) {
        boolean restart = false;
        // A full list is dropped together with the current sound, and the new item then plays at
        // once.
        if (audioListLimit != -1 && audioList.size() >= audioListLimit) {
            audioList.clear();
            stopPlay();
            restart = true;
        }
        audioList.add(AudioItem.set(soundPath, type));
        Log.e(Tag, "appendToList watting:" + audioList.size());
        Log.e(Tag, "AudioPlayerIsPlay:" + isPlay());
        try {
            // When something is already playing, the item waits until nextPlay reaches it.
            if (restart || !isPlay()) {
                startPlay(audioList.get(0));
            }
        } catch (Exception e) {
            // Stops and retries once. This retry is outside the try block, so a second failure
            // propagates to the caller.
            Log.e(Tag, "appendToPlayer " + e.toString());
            stopPlay();
            startPlay(audioList.get(0));
        }

    }

    public boolean isPlay() {
        try {
            if (mAudioPlayer != null) {
                return mAudioPlayer.isPlay();
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e(Tag, "AudioPlayer=null");
            return false;
        }
    }

    private void startPlay(AudioItem audioItem) {
        // Does nothing when the list is empty, even though an item was passed in.
        if (audioList.size() > 0) {
            Log.e(Tag, "startPlay:" + audioItem.value);
            if (mAudioPlayer != null) {
                // This callback runs on the main thread once StartPlayTask returns no exception.
                mAudioPlayer.start(audioItem, startedItem -> {
                    if (audioPlayListener != null) {
                        // Without a play listener, countTime is neither reset nor advanced here.
                        countTime = 0;
                    }
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer(true);
                    // The first tick fires immediately and reports 0, then one tick follows
                    // every second. Once isPlay turns false, onFinish fires and the queue
                    // advances. Without a play listener the ticks only watch for the end.
                    timer.schedule(new TimerTask() {
                        public void run() {
                            if (audioPlayListener != null) {
                                // The key argument receives the item's value, not its random key.
                                audioPlayListener.onProgress(VoicePlayManager.this, startedItem.value, countTime, startedItem.type);
                                countTime++;
                            }
                            // For a clip of about 2.5 s, ticks at 0, 1, 2 and 3 s report 0 to 3,
                            // and the 3 s tick also finds that playback has ended.
                            if (!isPlay()) {
                                if (audioPlayListener != null) {
                                    audioPlayListener.onFinish(VoicePlayManager.this,startedItem.type);
                                }
                                // This cancels only this task. nextPlay is posted so that list
                                // changes and the next start run on the main thread, not on the
                                // Timer thread.
                                cancel();
                                new Handler(Looper.getMainLooper()).post(VoicePlayManager.this::nextPlay);
                            }
                        }
                    }, 0, 1000);
                });
            } else {
                Log.e(Tag, "AudioPlayer=null");
            }
        }
    }

    /**
     * The stop is asynchronous. It also cancels whatever timer is current, including one driving a
     * recording.
     */
    private void stopPlay() {
        Log.e(Tag, "stopPlay");
        if (mAudioPlayer != null) {
            mAudioPlayer.pause(() -> {
            });
        }
        if (timer != null) {
            timer.cancel();
        }

    }

    /**
     * Drops the finished head and starts the new head, if any. stopPlay first cancels the old
     * progress timer.
     */
    final void nextPlay() {
        stopPlay();
        if (audioList.size() > 0) {
            audioList.remove(0);
        }
        if (audioList.size() > 0) {
            startPlay(audioList.get(0));
        }
    }

    /**
     * 目前播放列表數量
     *
     * @return
     */
    public int getPlaylist() {
        // Includes the head item, even while it is playing.
        return audioList.size();
    }

    /**
     * 清空播放列表
     */
    public void clearPlayList() {
        // Only empties the waiting queue. The current item stays at the head and keeps playing,
        // and nothing follows it.
        audioList.subList(isPlay() && !audioList.isEmpty() ? 1 : 0, audioList.size()).clear();
    }
//endregion
}
