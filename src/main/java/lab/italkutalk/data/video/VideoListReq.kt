/*
 * Guest query for a video list by mode and nullable filters, with a fixed limit.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.GuestRequest

data class VideoListReq(val mode: Int, val videoID: String?, val sort: Int? = null, val levelArray:Array<Int?>? = null, val language:Int? = null, val keyword: String?=null,val systemLanguage:String?=null): GuestRequest() {
    /**
     * Declared in the body, so equals and copy ignore it.
     */
    val limit = Int.MAX_VALUE
}
