/*
 * Room access to the TotalRanking table. Insert replaces any existing row with the same userID,
 * get returns the current user's row or null, and delete needs an explicit userID.
 */
package lab.italkutalk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lab.italkutalk.manager.DataManager

@Dao
interface TotalRankingDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: TotalRanking): Long

    @Query("SELECT * FROM [TotalRanking] WHERE userID LIKE :userID")
    fun get(userID: String = DataManager.instance.sp?.userID ?: ""): TotalRanking?

    @Query("DELETE FROM [TotalRanking] WHERE userID LIKE :userID")
    fun delete(userID: String): Int
}
