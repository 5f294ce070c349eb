/*
 * Response listing a cue's messages, each with sender fields, content and send time.
 */
package lab.italkutalk.data.cue

import lab.italkutalk.data.BaseRespond

class CueMessageRes(
        val result: Result?
) : BaseRespond() {
    class Result(
            val cueID: String,
            val mode: Int,
            val message: Array<Message>
    )

    /**
     * Matches the leave response's Result, minus cueID and tagged people.
     */
    class Message(
            val uid: String,
            val userID: String,
            val userName: String,
            val userPhoto: String,
            val content: String,
            val sendTime: Long
    )
}
