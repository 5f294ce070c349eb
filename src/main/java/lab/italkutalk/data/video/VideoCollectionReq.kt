/*
 * Identifies one video by its ID along with an integer mode for collecting it.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRequest

data class VideoCollectionReq(
        val videoID: String,
        val mode: Int
) : BaseRequest()
