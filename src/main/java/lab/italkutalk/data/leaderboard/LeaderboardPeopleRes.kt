package lab.italkutalk.data.leaderboard

import lab.italkutalk.data.BaseRespond

/**
 * RankList rows repeat the per-user fields of Result, minus myCoverUrl, occupyDay, userID and
 * mode.
 */
class LeaderboardPeopleRes(
    val result: Result
): BaseRespond(){

    /**
     * @param rank 自己的排名
     * @param name 自己的名字
     * @param avatar 自己的頭像
     * @param correctSpeakCount 自己的總分
     * @param localRecordCount 自己的打字分數
     * @param level 自己的等級
     * @param occupyDay 占領時間
     * @param userID 自己的id
     * @param mode 指定排行模式
     * @param rankList 排行清單
     */
    class Result(
        val rank: Int,
        val name: String,
        val avatar: String,
        val correctSpeakCount: Int,
        val localRecordCount: Int,
        val level: Int,
        val myCoverUrl: String,
        val coverUrl: String,
        val occupyDay: Int,
        val userID: String,
        val mode: Int,
        val regionIndex: Int,
        val rankList: Array<RankList>
    )

    /**
     * A plain class with no supertype, so two rows compare by identity; match entries by their
     * fields.
     */
    class RankList(
        val rank: Int,
        val name: String,
        val avatar: String,
        val coverUrl: String,
        val correctSpeakCount: Int,
        val localRecordCount: Int,
        val level: Int,
        val regionIndex: Int
    )

}
