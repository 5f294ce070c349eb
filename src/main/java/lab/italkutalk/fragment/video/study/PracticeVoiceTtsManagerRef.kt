package lab.italkutalk.fragment.video.study

import lab.italkutalk.manager.TextToSpeechManager

// ttsManager is a lateinit property and may not have been set yet
internal fun PracticeVoiceFragment.ttsManagerOrNull(): TextToSpeechManager? =
    try {
        ttsManager
    } catch (e: UninitializedPropertyAccessException) {
        // Null means no manager yet, so callers skip stopping speech.
        null
    }
