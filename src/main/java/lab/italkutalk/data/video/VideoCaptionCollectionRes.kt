/*
 * Mirrors the request's shape, returning Info entries and a mode under result.
 */
package lab.italkutalk.data.video

import lab.italkutalk.data.BaseRespond

class VideoCaptionCollectionRes(val result: Result) : BaseRespond() {
    class Result(val info: Array<Info>,
                 val mode: Int)
}
