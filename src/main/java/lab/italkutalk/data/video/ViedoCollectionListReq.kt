/*
 * Data-class request pairing a video ID with an integer limit, compared by value.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRequest

data class ViedoCollectionListReq(
        val videoID: String,
        val limit: Int
) : BaseRequest()
