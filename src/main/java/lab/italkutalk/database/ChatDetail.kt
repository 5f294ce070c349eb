package lab.italkutalk.database

import androidx.room.Entity
import lab.italkutalk.manager.DataManager

/**
 * DB - ChatDetail
 * 	Stores a json string per id, keyed together with the current user's ID.
*/
@Entity(tableName = "ChatDetail",primaryKeys = ["id", "userID"])
data class ChatDetail(
    var id: String,
    var json:String?,
    var userID: String = DataManager.getInstance().sp?.userID ?: ""
)
