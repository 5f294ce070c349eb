package lab.italkutalk.data.cue

import java.io.Serializable

import lab.italkutalk.data.BaseRespond

class CueListRes(
    val result: Result?
) : BaseRespond() {
    /**
     * Repeats the request's paging fields alongside the returned list.
     */
    class Result(
        //目標發言ID (取得此發言之後幾筆)
        val targetCueID: String?,
        //JSON陣列
        val cueTag: String?,
        //基準發言ID; 不填則由新到舊載入
        val cueID: String?,
        //(0:公開; 1: 好友, default 0, 若屬好友則需驗證, call api/friend/confirm)
        val mode: Int,

        val list: Array<Article>
    )

    /**
     * Every nested type it holds must stay Serializable, or serializing an Article fails. isLiked
     * is the only mutable field.
     */
    class Article(
        val cueID: String,//發言id
        val hostID: String,//發言者id
        val hostName: String,//發言者姓名
        val hostPhoto: String,//發言者頭像
        val createTime: Long,//建立時間
        val content: String,//文字描述
        val hashTags: Array<String>,//標籤
        var isLiked: Boolean,//是否按讚
        val likes: Array<Like>,//按讚者
        val messageTotal: Int,//留言總數
        val message: Array<Message>,//留言清單
        val photo: Array<Photo>,//照片
        val privacy: Int,//可見範圍(0:公開; 1: 好友)
        val tags: Array<Tag>,//標註的使用者
        val viewNumber: Int//目前可見人數
    ) : Serializable

    /**
     * Serializable because Article holds an array of these.
     */
    class Like(
        val userID: String,
        val userName: String,
        val userPhoto: String
    ) : Serializable

    class Message(
        //留言id
        val uid: String,
        //留言者
        val userID: String,
        //留言者
        val userName: String,
        //留言者
        val userPhoto: String,
        //留言內容
        val content: String,
        //留言時間
        val sendTime: Long
    ) : Serializable

    /**
     * Three URLs for the same photo: original proportions, square crop and thumbnail.
     */
    class Photo(
        //原比例尺寸的照片url
        val large: String,
        //正方型裁切照片url
        val normal: String,
        //縮圖url
        val small: String
    ) : Serializable

    class Tag(
        val userID: String,
        val userName: String,
        val userPhoto: String
    ) : Serializable
}
