/*
 * Response holding a nullable Result with integer match status and verification codes, a failure
 * message string and an optional Person profile.
 */
package lab.italkutalk.data.match

import lab.italkutalk.data.BaseRespond

class MatchStatusRes(val result:Result?):BaseRespond() {

    class Result(val matchStatus:Int,
                 val isVerify:Int,
                 val failmsg: String,
                 val person: Person?)

    /**
     * Both result and person are nullable, so readers check each level before using these fields.
     */
    class Person(
            val userID:String,
            val userName:String,
            val userPhoto:String,
            val friendMatchWallPhoto:String,
            val message:String,
            val nationality:Int,
            val primaryLanguage:Int,
            val learningLanguage:Int,
            val friendMatch:Int,
            val licensesInformation: String
    )
}
