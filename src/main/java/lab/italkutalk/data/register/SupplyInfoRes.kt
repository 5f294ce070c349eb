/*
 * Reply holding a nullable result with the user's ID, name, photo, email, gender, phone, access
 * key and account types array.
 */
package lab.italkutalk.data.register

import lab.italkutalk.data.BaseRespond

class SupplyInfoRes (
    val result : Result?
) : BaseRespond() {

    class Result (
        var userID: String,
        var userName: String,
        var userPhoto: String,
        var userEmail: String,
        var gender: Int,
        var userPhone: String,
        var accessKey: String,
        var accountType: IntArray,
    )
}
