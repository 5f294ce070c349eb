/*
 * Room DAO for the API table, where lookup and delete filter by name and a userID that defaults to
 * DataManager's stored one or empty. Both use LIKE, so % and _ in arguments act as wildcards.
 */
package lab.italkutalk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lab.italkutalk.manager.DataManager

@Dao
interface APIDao {
    /**
     * REPLACE overwrites the row with the same name and userID, and the returned Long is the new
     * row ID.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: API): Long

    /**
     * 查询数据 key:数据名称
     */
    @Query("SELECT * FROM API WHERE name LIKE :name And userID LIKE :userID")
    fun getByName(
        name: String,
        userID: String = DataManager.getInstance().sp?.userID ?: ""
    ): API?

    /**
     * 删除数据 key:数据名称
     */
    @Query("DELETE FROM API WHERE name LIKE :name And userID LIKE :userID")
    fun deleteByName(
        name: String,
        userID: String = DataManager.getInstance().sp?.userID ?: ""
    ): Int
}
