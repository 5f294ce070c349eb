/*
 * Response wrapping a nullable Result with friend-match application details on top of the
 * BaseRespond fields.
 */
package lab.italkutalk.data.match

import lab.italkutalk.data.BaseRespond

class FriendMatchRes(val result: Result?):BaseRespond(){

    class Result(val talkLanguage: Int,
                 val learningLanguage: Int,
                 val licensesInformation: String,
                 val departmentInfo: String,
                 val userPhoto: String,
                 val licenses: String,
                 val isVerify: Int)
}
