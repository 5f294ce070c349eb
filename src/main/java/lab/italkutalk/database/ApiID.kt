/*
 * Room row storing JSON per name and id, keyed also by userID, which defaults to DataManager's
 * stored userID or empty.
 */
package lab.italkutalk.database

import androidx.room.Entity
import lab.italkutalk.manager.DataManager

@Entity(tableName = "API_ID", primaryKeys = ["name", "id", "userID"])
data class ApiID(
    var name: String,
    var id: String,
    var json: String,
    //数据的拥有者
    var userID: String = DataManager.getInstance().sp?.userID ?: ""
) {
}
