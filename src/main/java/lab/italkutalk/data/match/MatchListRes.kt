/*
 * Response listing match entries as a non-null array of Result, each pairing profile text with
 * integer nationality and language codes.
 */
package lab.italkutalk.data.match

import lab.italkutalk.data.BaseRespond

class MatchListRes(val results: Array<Result>):BaseRespond() {

    class Result(
            val userID:String,
            val userName:String,
            val userPhoto:String,
            val freindMatchWallPhoto:String,
            val message:String,
            val nationality:Int,
            val primaryLanguage:Int,
            val learningLanguage:Int,
            val LicensesInformation: String
    )
}
