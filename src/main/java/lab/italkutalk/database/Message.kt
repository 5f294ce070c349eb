/*
 * Room entity for the chat resend table, keyed by user, room, send time and content, so identical
 * messages from one user share a row.
 */
package lab.italkutalk.database

import androidx.room.Entity
import lab.italkutalk.manager.DataManager

@Entity(
    primaryKeys = ["userID", "roomID", "sendTime", "content"],
    tableName = Table_ChatRoomResend
)
data class Message(var roomID: String,
                   var sendTime: Long,
                   var content: String,
                   var json: String,
                   var isResend: Boolean = false,
                   var userID: String = DataManager.getInstance().sp?.userID ?: "")
