package lab.italkutalk.data.leaderboard

import lab.italkutalk.data.BaseRequest

/**
 * 排行榜人物清單
 */
data class LeaderboardPeopleReq(
    val mode: Int
): BaseRequest()
