/*
 * Response listing sentences related to a keyword from two sources, server videos and YouTube ids,
 * both sharing BasicData's fields.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyRelateSentenceRes(val result: Result) : BaseRespond() {
    class Result(val keyword: String, val list: Array<ServerList>, val youglishList: Array<YouglishList>)

    class ServerList(val videoID: String, val videoUrl: String) : BasicData()

    class YouglishList(val youtubeID: String) : BasicData()

    open class BasicData {
        /**
         * Outside code can read time, but only BasicData can set it.
         */
        var time: Int = 0
            private set
        val sentence: String = ""
        var vocabularyID: String=""
    }
}
