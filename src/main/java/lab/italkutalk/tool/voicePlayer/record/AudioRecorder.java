package lab.italkutalk.tool.voicePlayer.record;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A recorder that can be paused and started again, adding every recorded part to one file.
 * Each part is recorded by MediaRecorder into a temporary file; pause appends it to the target
 * file. The parts are AAC in ADTS frames, which stay playable when joined end to end.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";

    public static class MediaRecorderConfig {
        final int audioSource;
        final int outputFormat;
        final int audioEncoder;
        final int samplingRate;
        final int bitRate;
        final int channels;

        public static final MediaRecorderConfig DEFAULT = new MediaRecorderConfig(
                MediaRecorder.AudioSource.MIC,
                MediaRecorder.OutputFormat.AAC_ADTS,
                MediaRecorder.AudioEncoder.AAC,
                44100, 64000, 1);

        public MediaRecorderConfig(int audioSource, int outputFormat, int audioEncoder, int samplingRate, int bitRate, int channels) {
            this.audioSource = audioSource;
            this.outputFormat = outputFormat;
            this.audioEncoder = audioEncoder;
            this.samplingRate = samplingRate;
            this.bitRate = bitRate;
            this.channels = channels;
        }
    }

    public interface OnStartListener {
        void onStarted();

        void onException(Exception e);
    }

    public interface OnPauseListener {
        /**
         * @param activeRecordFileName the file holding everything recorded so far
         */
        void onPaused(String activeRecordFileName);

        void onException(Exception e);
    }

    private final String targetFileName;
    private final MediaRecorderConfig config;
    private final boolean loggable;
    private MediaRecorder mediaRecorder;

    AudioRecorder(String targetFileName, MediaRecorderConfig config, boolean loggable) {
        this.targetFileName = targetFileName;
        this.config = config;
        this.loggable = loggable;
    }

    public synchronized boolean isRecording() {
        return mediaRecorder != null;
    }

    private String partFileName() {
        return targetFileName + ".part";
    }

    /**
     * Starts recording a new part; does nothing while a part is being recorded.
     */
    public synchronized void start(OnStartListener listener) {
        if (mediaRecorder != null) return;
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(config.audioSource);
            recorder.setOutputFormat(config.outputFormat);
            recorder.setAudioEncoder(config.audioEncoder);
            recorder.setAudioSamplingRate(config.samplingRate);
            recorder.setAudioEncodingBitRate(config.bitRate);
            recorder.setAudioChannels(config.channels);
            recorder.setOutputFile(partFileName());
            recorder.prepare();
            recorder.start();
            mediaRecorder = recorder;
            log("started " + partFileName());
            listener.onStarted();
        } catch (Exception e) {
            recorder.release();
            log("start failed: " + e);
            listener.onException(e);
        }
    }

    /**
     * Stops the current part and appends it to the target file.
     */
    public synchronized void pause(OnPauseListener listener) {
        if (mediaRecorder == null) return;
        try {
            stopRecorder();
            appendPart();
            log("paused " + targetFileName);
            listener.onPaused(targetFileName);
        } catch (Exception e) {
            log("pause failed: " + e);
            listener.onException(e);
        }
    }

    /**
     * Stops the current part and drops it; the target file keeps the earlier parts.
     */
    public synchronized void cancel() {
        if (mediaRecorder == null) return;
        try {
            stopRecorder();
        } catch (RuntimeException e) {
            log("cancel: " + e);
        }
        new File(partFileName()).delete();
    }

    private void stopRecorder() {
        MediaRecorder recorder = mediaRecorder;
        mediaRecorder = null;
        try {
            recorder.stop();
        } finally {
            recorder.release();
        }
    }

    private void appendPart() throws IOException {
        File part = new File(partFileName());
        File target = new File(targetFileName);
        if (!part.exists()) return;
        if (!target.exists()) {
            if (!part.renameTo(target)) throw new IOException("Cannot move " + part + " to " + target);
            return;
        }
        try (InputStream in = new FileInputStream(part); OutputStream out = new FileOutputStream(target, true)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }
        part.delete();
    }

    private void log(String msg) {
        if (loggable) Log.d(TAG, msg);
    }
}
