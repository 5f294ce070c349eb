/*
 * Saves, fetches and deletes ClassClock rows by id for a user ID that defaults to DataManager's
 * current one; insert replaces any row sharing both keys, and getByID returns null when none
 * matches.
 */
package lab.italkutalk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lab.italkutalk.manager.DataManager

@Dao
interface ClassClockDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: ClassClock):Long

    @Query("SELECT * FROM ClassClock WHERE id LIKE :id And userID LIKE :userID")
    fun getByID(id: String,userID: String=(DataManager.getInstance().sp?.userID ?: "")):ClassClock?

    @Query("DELETE FROM ClassClock WHERE id LIKE :id And userID LIKE :userID")
    fun deleteByID(id: String,userID:String = (DataManager.getInstance().sp?.userID ?: "")):Int
}
