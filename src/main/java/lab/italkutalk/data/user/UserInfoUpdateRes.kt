/*
 * Response to a profile update. Its result is nullable. When present, it holds the user's profile,
 * status and friend data, with CommentInfo nesting a grade and a comment total.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRespond

/**
 * Callers must check result for null before reading any profile field.
 */
class UserInfoUpdateRes(val result : Result?) : BaseRespond() {
    class Result(val userID : String,
                 val userName : String,
                 val userPhoto : String,
                 val userWallPhoto : String,
                 val qrCode : String,
                 val email : String,
                 val teacherStatus : Int,
                 val friendStatus : Int,
                 val friendTotal : Long,
                 val userStatusMessage : String,
                 val latestOnlineTime : Long,
                 val commentInfo: CommentInfo,
                 val gender: Int,
                 val message: String,
                 val nationality: Int,
                 val primaryLanguage: Int)

    /**
     * The grade is a Double and can be fractional, while commentTotal is a whole count.
     */
    class CommentInfo(val grade: Double,
                      val commentTotal: Int)
}
