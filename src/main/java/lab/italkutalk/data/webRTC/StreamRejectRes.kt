/*
 * Response holding only an integer status code.
 */
package lab.italkutalk.data.webRTC

class StreamRejectRes(
    val status: Int
)
