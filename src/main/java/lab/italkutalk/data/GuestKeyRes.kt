/*
 * Response holding a guest key with the inherited status and error messages.
 */
package lab.italkutalk.data

class GuestKeyRes(val guestKey: String) : BaseRespond() {

}
