/*
 * Response wrapping a non-null Result of integer counters, each tagged with a language and a
 * level.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyLevelRes(
    val result: Result
) : BaseRespond() {

    class Result(val language: Int, val level: Int,
                 val correctSpeak: Int, val localRecord: Int, val partnerVideoTime: Int)
}
