package lab.italkutalk.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import lab.italkutalk.manager.DataManager

/**
 * DB - ChatMessage
 * 	Stores a json string and a record string per id, keyed together with the current user's ID.
*/
@Entity(tableName = "ChatMessage",primaryKeys = ["id", "userID"])
data class ChatMessage(
    var id: String,
    @ColumnInfo(name = "json") var json:String?,
    @ColumnInfo(name = "record") var record:String = "",
    var userID: String = DataManager.getInstance().sp?.userID ?: "")
