/*
 * Room entity holding one total ranking row per user, keyed by userID, which defaults to the
 * current user's ID.
 */
package lab.italkutalk.database

import androidx.room.Entity
import lab.italkutalk.manager.DataManager

@Entity(tableName = "TotalRanking", primaryKeys = ["userID"])
data class TotalRanking(
        var lastCount: Int,
        var myCount: Int,
        var currentRank: Int,
        var userID: String = DataManager.instance.sp?.userID ?: ""
)
