/*
 * Response to a video edit, whose result holds one caption string.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRespond

//編輯影片的回復
class VideoEditRes(val result: lab.italkutalk.data.video.VideoEditRes.Result) : BaseRespond() {

    class Result(
        val caption: String
    )
}
