/*
 * Device platform record: the FCM device ID, a fixed type of 2 and the phone language.
 */
package lab.italkutalk.data

import lab.italkutalk.tool.Method

data class Platform(val fcmDeviceID: String) {
    val type: Int = 2
    val language: String = Method.getPhoneLanguageCode()
}
