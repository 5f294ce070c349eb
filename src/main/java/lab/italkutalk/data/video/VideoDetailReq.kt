/*
 * Request payload carrying a video's ID, URL and an integer mode.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRequest

data class VideoDetailReq(val videoID: String,
                            val videoUrl: String,
                            val mode: Int): BaseRequest()
