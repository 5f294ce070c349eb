/*
 * Response holding a nullable array of Result entries, each nesting a Content that holds an array
 * of Information items.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRespond

class NotifyListRes(
    val results: Array<Result>?
) : BaseRespond() {
    class Result(
        val notifyID: String,

        val refreshTime: Long,
        var isRead: Boolean,

        val mode: Int,
        val userID: String,
        val userPhoto: String,
        val userName: String,
        val content: Content
    )

    class Content(
        val _id: String,

        val title: String,
        val subTitle: String,
        val informations: Array<Information>
    )

    class Information(
        val mode: Int,
        val text: String
    )
}
