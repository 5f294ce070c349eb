/*
 * Response wrapping one Result, which carries a mode, a language and a keyword plus a mutable list
 * of entries, each nesting one Info record.
 */
package lab.italkutalk.data.video

import java.util.ArrayList

import lab.italkutalk.data.BaseRespond

class VideoStudyLogRes(
        val result: Result
)
    : BaseRespond() {

    /**
     * Inside this class, List names the nested entry class below, not Kotlin's List, so list holds
     * those entries.
     */
    class Result(
            val mode: Int,
            val language: Int,
            val keyword : String,
            var list : ArrayList<List>

    )
    class List(
            val videoID : String,
            val content : String,
            val viewer : Int,
            val collection : Int,
            val createTime: Long,
            val language: Int,
            val getMedalTime : Long,
            val latestSeen : Long,
            val saveTime : Long,
            var videoInfo : Info,
            val level : Int
    )
    /**
     * practiceRate is a var, so it can change after construction.
     */
    class Info(
            val videourl : String,
            val title : String,
            val titleSimple : String,
            val thumbnails : String,
            val duration : String,
            var practiceRate: Int,
            val hasSubCaption: Boolean
    )
}
