/*
 * Response to a study profile edit; it declares no fields beyond those of BaseRespond.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyProfileEditRes : BaseRespond()
