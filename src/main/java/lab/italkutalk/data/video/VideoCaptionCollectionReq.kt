/*
 * Sends caption Info entries plus a mode, extending GuestRequest rather than BaseRequest.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.GuestRequest

data class VideoCaptionCollectionReq(
        val info: Array<Info>,
        val mode: Int
) : GuestRequest()
