/*
 * Compares a single Calendar field between two calendars and formats a calendar by pattern in the
 * default locale.
 */
package lab.italkutalk.helper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

fun Calendar.equals(with: Calendar, type: Int): Boolean {
    return this.get(type) == with.get(type)
}

fun Calendar.format(format: String): String {
    return SimpleDateFormat(format, Locale.getDefault()).format(this.time)
}
