/*
 * Reads, replaces and deletes ChatDetail rows by id, scoped by default to the user ID read from
 * DataManager at each call, or to an empty string when there is none.
 */
package lab.italkutalk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lab.italkutalk.manager.DataManager

@Dao
interface ChatDetailDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: ChatDetail):Long

    @Query("SELECT * FROM ChatDetail WHERE id LIKE :id And userID LIKE :userID")
    fun getByID(id: String,userID: String=(DataManager.getInstance().sp?.userID ?: "")):ChatDetail?

    @Query("DELETE FROM ChatDetail WHERE id LIKE :id And userID LIKE :userID")
    fun deleteByID(id: String,userID:String = (DataManager.getInstance().sp?.userID ?: "")):Int
}
