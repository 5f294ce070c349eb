/*
 * Response payload for a room list. A nullable Result sorts rooms into four arrays: one of
 * StudyRoom and three of ChatRoom. Both room classes extend the abstract Room, so code can read
 * any entry through its shared ID, title, photo, notice flag, latest Message and unread count.
 * StudyRoom also carries a hidden list, a teacher flag and ClassInfoList records, whose GradeInfo
 * pairs a teacher Grade with a student Grade.
 */
package lab.italkutalk.data.chatRoom

import lab.italkutalk.data.BaseRespond

/**
 * result is nullable, so readers must handle a response that carries no room groups at all.
 */
class ChatRoomListRes(val result: Result?) : BaseRespond() {
    class Result(
            val study: Array<StudyRoom>,
            val classmate: Array<ChatRoom>,
            val friend: Array<ChatRoom>,
            val eternal: Array<ChatRoom>
    )

    abstract class Room {
        abstract val roomID: String
        abstract val roomTitle: String
        abstract val roomPhoto: String
        abstract val hasNotice: Boolean
        abstract val message: Message
        /**
         * unReadNum is the only var in Room, so callers can change the count in place after
         * parsing.
         */
        abstract var unReadNum: Int
    }

    class StudyRoom(
        override val roomID: String,
        override val roomTitle: String,
        override val roomPhoto: String,
        override val hasNotice: Boolean,
        val hidedList: Array<String>,
        override val message: Message,
        override var unReadNum: Int,
        var isClassTeacher: Boolean = false,
        var classInfoList: Array<ClassInfoList>
    ) : Room()

    class ChatRoom(
            override val roomID: String,
            override val roomTitle: String,
            override val roomPhoto: String,
            override val hasNotice: Boolean,
            override val message: Message,
            override var unReadNum: Int
    ) : Room()

    /**
     * type and text are vars, so they can be changed after parsing, while hash and the sender
     * fields stay fixed.
     */
    class Message(
            val hash: String,
            val sendID: String,
            val sendName: String,
            val sendTime: Long,
            var type: Int,
            var text: String
    )

    class ClassInfoList(
        val time: Long,
        val timeLength: Int,
        val remark: String,
        val fee: Int,
        val language: Int,
        val secondaryLanguage: Int,
        val gradeInfo: GradeInfo
    )

    class GradeInfo(
        val teacherGrade: Grade,
        val studentGrade: Grade
    )

    class Grade(
        val classGrade: Int,
        val serverGrade: Int,
        val connectGrade: Int,
        val remark: String,
        val refreshTime: String
    )
}
