/*
 * DAO for API_ID rows, where lookup and delete need name, id and userID together, with userID
 * defaulting to DataManager's stored value or empty. Matching uses LIKE, so % and _ act as
 * wildcards.
 */
package lab.italkutalk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lab.italkutalk.manager.DataManager

@Dao
interface ApiIDDao {
    /**
     * REPLACE swaps in the new row when name, id and userID all match an existing one; the result
     * is the row ID.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: ApiID): Long

    /**
     * 查询数据 key:数据名称
     */
    @Query("SELECT * FROM API_ID WHERE name LIKE :name And id LIKE :id And userID LIKE :userID")
    fun getByName(
        name: String,
        id: String,
        userID: String = DataManager.getInstance().sp?.userID ?: ""
    ): ApiID?

    /**
     * 删除数据 key:数据名称
     */
    @Query("DELETE FROM API_ID WHERE name LIKE :name And id LIKE :id And userID LIKE :userID")
    fun deleteByName(
        name: String,
        id: String,
        userID: String = DataManager.getInstance().sp?.userID ?: ""
    ): Int
}
