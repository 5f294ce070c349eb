/*
 * Response body for people counts by country. The result, Position and RegionPopulation classes
 * all implement Serializable, so the result can travel as a Serializable value.
 */
package lab.italkutalk.data.leaderboard

import java.io.Serializable

import lab.italkutalk.data.BaseRespond

class LeaderboardCountryPeopleRes(
    val result: Result
): BaseRespond(){

    class Result(
        val people: Int,
        val region: Int,
        val position: Array<Position>,
        val userRegionIndex: Int,
        val regionPopulation: Array<RegionPopulation>
    ): Serializable

    /**
     * Each position is a latitude and longitude pair held as Doubles.
     */
    class Position(
        val latitude: Double,
        val longitude: Double
    ): Serializable

    class RegionPopulation(
        val regionIndex: Int,
        val people: Int
    ): Serializable
}
