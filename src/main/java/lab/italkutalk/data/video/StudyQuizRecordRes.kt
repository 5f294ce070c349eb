/*
 * Wraps one VideoDetailRes.Result as result and also declares a caption-only nested class.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRespond

class StudyQuizRecordRes(val result: VideoDetailRes.Result) : BaseRespond() {
    class Result(val caption: String)
}
