/*
 * Room entity caching vocabulary per language and user. The composite key allows one row per pair,
 * and translated is a string list stored through ArrayListStringConverters.
 */
package lab.italkutalk.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.TypeConverters
import lab.italkutalk.manager.DataManager
import java.util.ArrayList

@Entity(tableName = "Vocabulary", primaryKeys = ["language", "userID"])
@TypeConverters(ArrayListStringConverters::class)
data class Vocabulary(
    var language: Int,
    @ColumnInfo(name = "json")
    var json: String?,
    @ColumnInfo(name = "translated")
    var translated: ArrayList<String>?,
    var userID: String = DataManager.instance.sp?.userID ?: ""
)
