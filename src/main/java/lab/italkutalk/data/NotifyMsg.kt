/*
 * Holds one notification's fields; only title and body can be reassigned, title, body and
 * triggerID accept null, and only roomType has a default, -1.
 */
package lab.italkutalk.data

class NotifyMsg(val mode: Int, var title: String?, var body: String?, val triggerID: String?,
                val cueID: String, val roomID: String, val roomType: Int = -1, val name: String,
                val photo: String, val RTCstatus: Int, val videoID: String, val videoUrl: String,
                val videoTitle: String, val thumbnails: String, val parentUID: String,
                val teacherVerify: Int, val startTime: Long, val learnStatus: Int, val systemMode: Int)
