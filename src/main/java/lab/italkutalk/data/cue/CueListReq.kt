package lab.italkutalk.data.cue

import lab.italkutalk.data.GuestRequest

data class CueListReq(
    //基準發言ID; 不填則由新到舊載入
    val cueID: String? = null,
    //目標發言ID (取得此發言之後幾筆)
    val targetCueID: String? = null,
    //JSON陣列 (有順序**)
    val cueTag: String? = null,
    //(0:公開; 1: 好友, default 0, 若屬好友則需驗證, call api/friend/confirm)
    val mode: Int = 0
) : GuestRequest() {
    /**
     * Fixed at 10 and declared outside the constructor, so callers cannot set it and equals
     * ignores it.
     */
    val limit: Int = 10
}
