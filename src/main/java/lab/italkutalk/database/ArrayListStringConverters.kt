/*
 * Room type converter that stores ArrayList<String> columns as JSON text with Gson, both ways.
 */
package lab.italkutalk.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ArrayListStringConverters {
    @TypeConverter
    fun fromString(value: String): ArrayList<String> {
        // TypeToken keeps the String element type, which erasure would drop from a plain class
        // reference.
        val listType = object : TypeToken<ArrayList<String>>() {}.type
        return Gson().fromJson(value, listType)
    }

    @TypeConverter
    fun fromArrayList(list: ArrayList<String>): String {
        return Gson().toJson(list)
    }
}
