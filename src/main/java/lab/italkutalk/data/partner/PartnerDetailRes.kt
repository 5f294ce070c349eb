/*
 * Models a detail reply whose result bundles the current user, partner and person arrays and three
 * eternal lists, each entry a BasicData subclass. BasicData supplies the shared profile fields
 * with defaults, and each subclass adds its own ids, status or photo through its constructor.
 * Result, the entry types and PartnerInfo are Serializable.
 */
package lab.italkutalk.data.partner

import java.io.Serializable

import lab.italkutalk.data.BaseRespond

class PartnerDetailRes(val result: Result) : BaseRespond() {

    /**
     * systemMode is the only var here, so it alone can change after construction.
     */
    class Result (val userAvatar: ArrayList<String>, val eternalCount: ArrayList<Int>, val verify: Int, val notReply: Int,
                  var systemMode: Int, val user: User, val partner: Array<Partner>, val person: Array<Person>,
                  val eternalMale: ArrayList<Eternal>, val eternalFemale: ArrayList<Eternal>, val eternalStudy: ArrayList<Eternal>) : Serializable

    /**
     * BasicData is not Serializable, so Java serialization of a subclass writes only that
     * subclass's constructor fields; on reading, these fields are reset by BasicData's no-argument
     * constructor.
     */
    open class BasicData {
        /**
         * Reading userID before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var userID: String
        var userName: String = ""
        var avatar: String = ""
        var nativeLanguage: Int = 0
        var learningLanguage: Int = 0
        var gender: Int = 0
        var moodMsg: String = ""
        var skill: String = ""
        var interestRegion:Array<Int> = arrayOf()

        var localRecordCount: Int = 0

        /**
         * Null by default, not an empty array.
         */
        var matchInfo: Array<PartnerInfo>? = null

        var correctSpeakCount: Int = 0
        var isPublic: Boolean = false

        var learningStatus: Int = 0
        var region: Int = 0
        var level: Int = 0

    }
    class User (val lifePhoto: String) : BasicData(), Serializable
    class Partner (val partnerID: String, val roomID: String) : BasicData(), Serializable
    class Person (val partnerID: String, val status: Int) : BasicData(), Serializable
    class Eternal (var lifePhoto: String) : BasicData(), Serializable

    class PartnerInfo (val region: Int, var people: Int, val videoTime: Int) : Serializable
}
