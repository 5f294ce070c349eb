/*
 * Holds a user's profile and study statistics from a response. The nested Result carries identity,
 * language, rank and count fields. Its practiceData field groups two Data snapshots, one for the
 * week and one for the total.
 */
package lab.italkutalk.data.user

import java.io.Serializable

import lab.italkutalk.data.BaseRespond

/**
 * Keeps every study field under result rather than at the top level, next to whatever BaseRespond
 * supplies.
 */
class UserInfoStudyRes(val result: Result) : BaseRespond() {
    /**
     * All fields are var, so a Result can be changed in place after it is read. The rank and count
     * fields are plain Int with no range checks.
     */
    class Result(
            var userID: String,           //用戶 accountID
            var userName: String,         //用戶名
            var userPhoto: String,        //大頭貼網址
            var userWallPhoto: String,    //用戶照片牆圖片網址
            var gender: Int,              //性別
            var nationality: Int,         //國籍
            var primaryLanguage: Int,     //母語
            var learnLanguage: Int,       //學習語言
            var level: Int,               //語言等級
            var moodMessage: String,      //心情
            var totalRank: Int,          //個人總排名
            var weekRank: Int,           //週排名
            var friendRank: Int,         //好友排名
            var medalCount: Int,         //獎牌數
            var favoriteCount: Int,      //收藏數量
            var historyCount: Int,      //歷史紀錄數量
            var correctSpeakCount: Int,
            var localRecordCount: Int,
            var onlineUser: Int,         //大於0就代表目前在線
            var practiceData: PracticeData
    )

    /**
     * Uses the same Data shape for the week and for the total, so both periods are read the same
     * way.
     */
    class PracticeData(val week: Data,
                       val total: Data) : Serializable

    /**
     * Each period gives current and last counts for correct speaking and for local recordings.
     */
    class Data(val correctSpeakCnt: Int,
               val localRecordCnt: Int,
               val lastCorrectSpeakCnt: Int,
               val lastLocalRecordCnt: Int) : Serializable
}
