/*
 * Response wrapping a nullable Result, which holds a mode plus an array of Person entries, so
 * callers must check result before reading list.
 */
package lab.italkutalk.data.social

import java.io.Serializable

import lab.italkutalk.data.BaseRespond

class SocialListRes(
    val result: Result?
) : BaseRespond() {
    class Result(
        val mode: Int,
        val list: Array<Person>
    )

    class Person(
        val type: Int,
        val userID: String,
        var userName: String,
        val userRealName: String,
        val userPhoto: String,
        val roomID: String,
        val status: Int = 0
    ) : Serializable {
        /**
         * Set outside the constructor, so every new Person starts unchecked.
         */
        var isChecked : Boolean = false
    }
}
