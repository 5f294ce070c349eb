/*
 * Callbacks for hold-to-record: setup at touch-down, recording start, per-second progress with the
 * drag-to-cancel flag, the recorded file path with its seconds, and failure reasons.
 */
package lab.italkutalk.tool.voicePlayer;

public interface RecordPathCallbackListener {
    void onFail(VoicePlayManager playManager, FailType type);

    public enum FailType {
        TO_SHORT, CALCEL, NO_FILENAME,WILL_CALCEL
    }

    void onResult(VoicePlayManager playManager, String path,int playTime);

    void onStart(VoicePlayManager playManager,boolean cancelStatus);

    void onInit(VoicePlayManager playManager);

    void onProgress(VoicePlayManager playManager, int time, boolean cancelStatus);
}
