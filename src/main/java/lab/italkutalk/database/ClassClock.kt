package lab.italkutalk.database

import androidx.room.Entity
import androidx.room.TypeConverters
import lab.italkutalk.manager.DataManager

/**
 * DB - ClassClock
 * 	Stores clock and room ID lists per id, keyed together with the current user's ID.
 */
@Entity(tableName = "ClassClock",primaryKeys = ["id", "userID"])
@TypeConverters(ArrayListStringConverters::class)
data class ClassClock(
        var id: String,
        var clock: ArrayList<String>?,
        var roomID: ArrayList<String>?,
        var userID: String = DataManager.getInstance().sp?.userID ?: "")
