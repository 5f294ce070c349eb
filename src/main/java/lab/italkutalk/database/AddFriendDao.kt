/*
 * DAO over AddFriend IDs: getAll reads every row, and delete returns how many rows matched.
 */
package lab.italkutalk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AddFriendDao {
    /**
     * Inserting an existing userID replaces that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: AddFriend): Long

    /**
     * 查询所有
     */
    @Query("SELECT * FROM [AddFriend]")
    fun getAll(): Array<AddFriend>?


    /**
     * 删除
     */
    @Query("DELETE FROM [AddFriend] WHERE userID LIKE :userID")
    fun delete(userID: String): Int
}
