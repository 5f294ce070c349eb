/*
 * Response type that adds no fields beyond those inherited from BaseRespond.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyGradeRes : BaseRespond()
