/*
 * Room row storing JSON under a name, keyed also by userID, which defaults to DataManager's stored
 * userID or empty when absent.
 */
package lab.italkutalk.database

import androidx.room.Entity
import lab.italkutalk.manager.DataManager

@Entity(tableName = "API", primaryKeys = ["name", "userID"])
data class API(
    var name: String,
    var json: String,
    //数据的拥有者
    var userID: String = DataManager.getInstance().sp?.userID ?: ""
) {
}
