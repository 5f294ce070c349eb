/*
 * Base response: status starts at -1 and errMsgs starts empty until filled.
 */
package lab.italkutalk.data

abstract class BaseRespond{
    var status: Int = -1
    val errMsgs: Array<String> = arrayOf()
}
