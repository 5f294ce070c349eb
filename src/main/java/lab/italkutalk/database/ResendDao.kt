/*
 * Room queries that store, look up, flag and remove queued Message rows for a chat room. Every
 * query is filtered by a user ID that defaults to the ID held in DataManager's sp, or an empty
 * string when sp is null. A row is matched by room, user, sendTime and content together. After
 * update rewrites sendTime to the hash, any later delete or updateStatus call must pass that hash
 * as sendTime.
 */
package lab.italkutalk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lab.italkutalk.manager.DataManager

@Dao
interface ResendDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: Message): Long

    @Query("SELECT * FROM Message WHERE roomID LIKE :roomID And userID LIKE :userID")
    fun getAll(
        roomID: String,
        userID: String = DataManager.instance.sp?.userID ?: ""
    ): Array<Message>?

    @Query("DELETE FROM Message WHERE roomID LIKE :roomID And userID LIKE :userID And content LIKE :content And sendTime LIKE :sendTime")
    fun delete(
        roomID: String,
        sendTime: Long,
        content: String,
        userID: String = DataManager.instance.sp?.userID ?: ""
    ): Int

    /**
     * Sets the flag on the user's messages in every room at once and returns how many rows
     * changed.
     */
    @Query("UPDATE Message SET isResend = :isResend WHERE userID LIKE :userID")
    fun updateAllResend(isResend: Boolean = true, userID: String = DataManager.instance.sp?.userID ?: ""): Int

    @Query("UPDATE Message SET sendTime = :hash, json = :json WHERE roomID LIKE :roomID And userID LIKE :userID And sendTime LIKE :sendTime And content LIKE :content")
    fun update(roomID: String, sendTime: Long, content: String, hash: Long, json: String, userID: String = DataManager.instance.sp?.userID ?: ""): Int

    @Query("UPDATE Message SET isResend = :isResend WHERE roomID LIKE :roomID And userID LIKE :userID And sendTime LIKE :sendTime And content LIKE :content")
    fun updateStatus(
        roomID: String,
        sendTime: Long,
        content: String,
        isResend: Boolean,
        userID: String = DataManager.instance.sp?.userID ?: ""
    ): Int
}
