/*
 * Room table holding only user IDs, one row per ID.
 */
package lab.italkutalk.database

import androidx.room.Entity

@Entity(tableName = "AddFriend", primaryKeys = ["userID"])
data class AddFriend(
    var userID: String
) {
}
