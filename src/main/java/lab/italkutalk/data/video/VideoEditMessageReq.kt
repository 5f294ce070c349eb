/*
 * Request body that posts text content for a video along with a uid.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRequest

data class VideoEditMessageReq(val videoID: String,
                               val uid: String,
                               val content: String): BaseRequest()
