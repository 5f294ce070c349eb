/*
 * Holds one queued sound: a media path or URL, or text to speak, tagged with how to play it and a
 * random key.
 */
package lab.italkutalk.tool.voicePlayer;

import java.util.UUID;

public class AudioItem {
    public String value;
    public String key;
    public AudioType type;

    public enum AudioType {
        TEXT_TO_SPEECH, AUDIO_PLAYER,
    }

    static AudioItem set(String value, AudioType type) {
        AudioItem item = new AudioItem();
        item.value = value;
        // The key is a random UUID with its dashes removed, so it is 32 hex characters.
        item.key = UUID.randomUUID().toString().replace("-", "");
        item.type = type;
        return item;
    }
}
