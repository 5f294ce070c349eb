/*
 * Room access to one language's Vocabulary row for the current user. Language and userID form the
 * primary key, so insert overwrites the existing row for that pair. getByLanguage returns at most
 * one row, or null when none is stored.
 */
package lab.italkutalk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import lab.italkutalk.manager.DataManager

@Dao
interface VocabularyDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(list: Vocabulary): Long

    @Query("SELECT * FROM Vocabulary WHERE language LIKE :language And userID LIKE :userID")
    fun getByLanguage(language: Int, userID: String = DataManager.instance.sp?.userID ?: ""): Vocabulary?

    @Query("DELETE FROM Vocabulary WHERE language LIKE :language And userID LIKE :userID")
    fun deleteByLanguage(language: Int, userID: String = DataManager.instance.sp?.userID ?: ""): Int

}
