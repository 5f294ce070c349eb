/*
 * Carries only the ID of the video to delete.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRequest

data class VideoDeleteReq(val videoID: String) : BaseRequest()
