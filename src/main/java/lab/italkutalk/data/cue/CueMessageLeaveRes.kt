/*
 * Response carrying one cue message with sender fields, send time and tagged people resolved to id
 * and name pairs.
 */
package lab.italkutalk.data.cue

import lab.italkutalk.data.BaseRespond

class CueMessageLeaveRes(
        val result: Result
) : BaseRespond() {
    class Result(
            val cueID: String,
            val uid: String,
            val userID: String,
            val userName: String,
            val userPhoto: String,
            val content: String,
            val sendTime: Long,
            val tagPeople: Array<TagPeople>
    )

    /**
     * Replaces the plain strings sent in the request's tagPeople.
     */
    class TagPeople(
            val id: String,
            val name: String
    )
}
