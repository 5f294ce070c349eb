/*
 * Pairs any result object with an optional second value, null by default.
 */
package lab.italkutalk.data

class LocalData(val res: Any, val others: Any? = null) {
}
