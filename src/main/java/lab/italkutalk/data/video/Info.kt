/*
 * Pairs a vocabulary ID with a video, its caption text and an integer language code.
 */
package lab.italkutalk.data.video

class Info(
        val vocabularyID: String,
        val videoID: String,
        val caption: String,
        val language: Int
)
