/*
 * Lists videos in a nullable results array, each entry holding owner details, content text, viewer
 * and collection counts and a VideoInfo.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRespond
import lab.italkutalk.data.VideoInfo

/**
 * Because results is nullable, it must be null-checked before iterating.
 */
class VideoCollectionListRes(val results: Array<Result>?) : BaseRespond() {
    class Result(
            var videoID: String,
            var userID: String,
            var userName: String,
            var userPhoto: String,
            var content: String,
            var viewer: Int,
            var collection: Int,
            var createTime: Long,
            var language: Int,
            var privacy: Int,
            var videoInfo: VideoInfo
    )
}
