/*
 * Callbacks for when the player is ready, for each second an item plays, and for when an item
 * ends.
 */
package lab.italkutalk.tool.voicePlayer;

public interface AudioPlayListener {
    void onInit(VoicePlayManager playManager);

    void onProgress(VoicePlayManager playManager, String key, int time, AudioItem.AudioType type);

    void onFinish(VoicePlayManager playManager,AudioItem.AudioType type);
}
