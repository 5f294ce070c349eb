/*
 * Response whose non-null result carries a single mood message string.
 */
package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRespond

class UserMoodEditRes(val result : Result) : BaseRespond(){
    class Result(val moodMessage : String)
}
