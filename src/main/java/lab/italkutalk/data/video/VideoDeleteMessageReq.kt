/*
 * Pairs a video ID with a uid, both as plain strings.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRequest

data class VideoDeleteMessageReq(
        val videoID: String,
        val uid: String
) : BaseRequest()
