/*
 * Stores and edits ChatMessage rows keyed by id and user ID, where the user defaults to
 * DataManager's current user ID at each call, or an empty string.
 */
package lab.italkutalk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lab.italkutalk.manager.DataManager

@Dao
interface ChatMessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: ChatMessage):Long

    @Query("SELECT * FROM ChatMessage WHERE id LIKE :id And userID LIKE :userID")
    fun getByID(id: String,userID: String=(DataManager.getInstance().sp?.userID ?: "")):ChatMessage?

    @Query("DELETE FROM ChatMessage WHERE id LIKE :id And userID LIKE :userID")
    fun deleteByID(id: String,userID:String = (DataManager.getInstance().sp?.userID ?: "")):Int

    /**
     * Changes only the json column and returns the number of rows matched; with no existing row it
     * inserts nothing and returns 0.
     */
    @Query("UPDATE ChatMessage SET json = :json WHERE id LIKE :id And userID LIKE :userID")
    fun update(id:String, json:String, userID:String = (DataManager.getInstance().sp?.userID ?: "")):Int

    @Query("UPDATE ChatMessage SET record = :record WHERE id LIKE :id And userID LIKE :userID")
    fun record(id:String, record:String, userID:String = (DataManager.getInstance().sp?.userID ?: "")):Int
}
