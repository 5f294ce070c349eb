/*
 * Response listing room members, verify strings and a video-call flag; each Member repeats its own
 * room name, mode and flag.
 */
package lab.italkutalk.data.webRTC

class StreamCheckInRes(
    val members: Array<Member>,
    val roomName: String,
    val verify: Array<String>,
    val videoCallEnabled: Boolean,
) {
    class Member(
        val accesskey: String,
        val userID: String,
        val mode: Int,
        val roomName: String,
        val videoCallEnabled: Boolean,
        val id: String
    )
}
