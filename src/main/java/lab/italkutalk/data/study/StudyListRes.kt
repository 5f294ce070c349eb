/*
 * Response for a list query: an optional Result that holds the filter fields and an array of
 * per-user entries.
 */
package lab.italkutalk.data.study

import lab.italkutalk.data.BaseRespond

/**
 * result is nullable, so callers must handle a response that carries no Result.
 */
class StudyListRes(val result: Result?) : BaseRespond() {
    /**
     * Has the same filter fields as StudyListReq, plus the matching entries in list.
     */
    class Result(val mode: Int, val sort: Int,
                 val primaryLanguage: Int, val secondaryLanguage: Int,
                 val keyword: String, val list: Array<List>)

    /**
     * This nested List shadows kotlin.collections.List inside StudyListRes, so Array<List> above
     * means an array of these entries.
     */
    class List(val userID: String,
               val userName: String,
               val userPhoto: String,
               val selfIntroduction: String,
               val nationality: Int,
               val primaryLanguage: Int,
               val secondaryLanguage: Int,
               val identity: String,
               val department: String,
               val fee: Int,
               val teach: Int,
               val collection: Int,
               val video: Int,
               val grade: Float)
}
