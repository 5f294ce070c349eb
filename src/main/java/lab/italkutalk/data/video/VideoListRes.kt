/*
 * Video list response: a nullable result holding query fields and an array of entries.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRespond
import lab.italkutalk.data.VideoInfo

class VideoListRes(val result: lab.italkutalk.data.video.VideoListRes.Result?) : BaseRespond() {

    /**
     * Fields named as in VideoListReq, plus the array of matching videos.
     */
    class Result(val mode: Int,val videoID: String?,val sort: Int,val levelArray:Array<Int?>?,val language: Int , val keyword: String,
                       val list: Array<lab.italkutalk.data.video.VideoListRes.List>)

    /**
     * Inside VideoListRes, List means this entry class, not Kotlin's List.
     */
    class List(
        val videoID: String,val content: String, val viewer: Int,val collection: Int,val createTime : Long,val language : Int
        ,val level : Int,val videoInfo: VideoInfo)
}
