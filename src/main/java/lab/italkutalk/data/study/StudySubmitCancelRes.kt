/*
 * Response type that adds no fields of its own to what BaseRespond carries.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudySubmitCancelRes : BaseRespond()
