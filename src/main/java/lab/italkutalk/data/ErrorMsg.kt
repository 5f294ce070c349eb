/*
 * Wraps a single error message string in one immutable property.
 */
package lab.italkutalk.data

class ErrorMsg(val msg: String) {

}
