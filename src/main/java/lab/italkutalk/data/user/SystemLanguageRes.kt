package lab.italkutalk.data.user

import lab.italkutalk.data.BaseRespond

/**
 * result is nullable, so check it before reading the language code or index.
 */
class SystemLanguageRes(

    val result: Result?

) : BaseRespond() {

    class Result(

        val systemLanguage: String,// 시스템언어_코드,

        val systemLanguageIndex: Int// 시스템언어_번호

    )


}
