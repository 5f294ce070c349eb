/*
 * Converts Chinese text between traditional and simplified forms using four global lookup maps.
 * The maps start empty, so nothing changes until entries are added. Each direction replaces phrase
 * matches first and records where they were, then replaces single characters outside those spans.
 */
package lab.italkutalk.tool

import kotlin.ranges.IntRange

val STCharactersMap = mutableMapOf<String, String>()
val STPhrasesMap = mutableMapOf<String, String>()
val TSCharactersMap = mutableMapOf<String, String>()
val TSPhrasesMap = mutableMapOf<String, String>()

object ZhConverterUtil {

    /**
     * 繁转简
     */
    fun toSimple(input:String):String{
        val dealtRangeList = ArrayList<IntRange>()

        var res = input

        for (targetString in TSPhrasesMap.keys){
            if (targetString in input){
                // Keys are compiled as regular expressions. Match ranges come from the unchanged
                // input but are applied to res, so positions line up only while each replacement
                // has the same length as its key.
                for (result in Regex(targetString).findAll(input)) {

                    dealtRangeList.add(result.range)

                    res = res.replaceRange(result.range, TSPhrasesMap[targetString].toString())

                }
            }
        }



        for (targetString in TSCharactersMap.keys){
            if (targetString in input){

                for (result in Regex(targetString).findAll(input)) {

                    // A character inside a span already converted as part of a phrase is skipped.
                    if (dealtRangeList.any { it.contains(result.range.first) }) continue

                    res = res.replaceRange(result.range, TSCharactersMap[targetString].toString())
                }
            }
        }



        return res
    }



    /**
     * 简转繁
     */
    fun toTraditional(input:String):String{
        val dealtRangeList = ArrayList<IntRange>()


        var res = input


        for (targetString in STPhrasesMap.keys){
            if (targetString in input){
                for (result in Regex(targetString).findAll(input)) {

                    dealtRangeList.add(result.range)

                    res = res.replaceRange(result.range, STPhrasesMap[targetString].toString())

                }
            }
        }



        for (targetString in STCharactersMap.keys){
            if (targetString in input){
                for (result in Regex(targetString).findAll(input)) {

                    if (dealtRangeList.any{it.contains(result.range.first)}) continue

                    res = res.replaceRange(result.range, STCharactersMap[targetString].toString())
                }
            }
        }

        return res
    }

}
