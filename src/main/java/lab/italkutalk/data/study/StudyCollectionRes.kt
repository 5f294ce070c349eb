/*
 * Response with no fields of its own beyond those of BaseRespond.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

class StudyCollectionRes: BaseRespond()
