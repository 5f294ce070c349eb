/*
 * Response body for a country leaderboard. The result holds an array of regions, and each region
 * holds an array of per-language Learn entries.
 */
package lab.italkutalk.data.leaderboard

import lab.italkutalk.data.BaseRespond

class LeaderboardCountryRes(
    val result: Result
): BaseRespond(){

    class Result(
        val userRegionIndex: Int,
        val peopleTotal: Int,
        val region: Array<Region>
    )

    class Region(
        val regionIndex: Int,
        val peopleTotal: Int,
        val peopleVariety: Int,
        val rankVariety: Int,
        val learn: Array<Learn>
    )

    /**
     * Each entry pairs one learnLanguage value with a people count and an array of avatar strings.
     */
    class Learn(
        val learnLanguage: Int,
        val peopleCount: Int,
        val avatar: Array<String>
    )
}
