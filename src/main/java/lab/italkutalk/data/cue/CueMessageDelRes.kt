/*
 * Response for message deletion that adds no fields of its own.
 */
package lab.italkutalk.data.cue

import lab.italkutalk.data.BaseRespond

class CueMessageDelRes : BaseRespond()
