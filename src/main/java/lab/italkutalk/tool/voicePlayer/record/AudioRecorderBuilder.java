/*
 * Gathers recorder settings through chained calls and passes them to AudioRecorder's
 * package-private constructor, so code outside this package creates recorders here. The private
 * constructor makes with() the only entry point. Config defaults to MediaRecorderConfig.DEFAULT
 * and logging stays off unless loggable is called. fileName has no default, so build passes null
 * if it was never set.
 */
package lab.italkutalk.tool.voicePlayer.record;

/**
 * Builds an AudioRecorder: AudioRecorderBuilder.with().config(...).fileName(path).loggable().build().
 */
public class AudioRecorderBuilder {
    private AudioRecorder.MediaRecorderConfig config = AudioRecorder.MediaRecorderConfig.DEFAULT;
    private String fileName;
    private boolean loggable = false;

    private AudioRecorderBuilder() {
    }

    public static AudioRecorderBuilder with() {
        return new AudioRecorderBuilder();
    }

    public AudioRecorderBuilder config(AudioRecorder.MediaRecorderConfig config) {
        this.config = config;
        return this;
    }

    /**
     * @param fileName the file every recorded part is appended to
     */
    public AudioRecorderBuilder fileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public AudioRecorderBuilder loggable() {
        this.loggable = true;
        return this;
    }

    public AudioRecorder build() {
        return new AudioRecorder(fileName, config, loggable);
    }
}
