/*
 * Data-class request holding only a video ID; equality and copy come from its data-class form.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRequest

data class VideoTeacherRegisterReq(
        val videoID: String
) : BaseRequest()
