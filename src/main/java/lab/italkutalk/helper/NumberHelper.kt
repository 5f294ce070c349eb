/*
 * Formats a Double by a NumType, with one DecimalFormat pattern for each type.
 */
package lab.italkutalk.helper

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

enum class NumType {
    /** Two decimals at most, trailing zeros dropped: 12.5 → "12.5", 3.456 → "3.46", 7.0 → "7". */
    TwoPointNoZero
}

fun Double.format(type: NumType): String? = when (type) {
    // Locale.US keeps "." as the decimal mark on every device, and HALF_UP turns 0.125 into
    // "0.13".
    NumType.TwoPointNoZero -> DecimalFormat("0.##", DecimalFormatSymbols(Locale.US)).apply { roundingMode = RoundingMode.HALF_UP }.format(this)
}
