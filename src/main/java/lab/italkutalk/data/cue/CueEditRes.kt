/*
 * Edit response whose result may be null and, when present, carries no fields.
 */
package lab.italkutalk.data.cue

import lab.italkutalk.data.BaseRespond

class CueEditRes(
    val result: Result?
) : BaseRespond() {
    class Result
}
