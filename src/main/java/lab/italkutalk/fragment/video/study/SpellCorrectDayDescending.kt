/*
 * Orders vocabulary entries by spellCorrectDay, largest first, by swapping the arguments to
 * compareValues; other element types throw ClassCastException.
 */
package lab.italkutalk.fragment.video.study

import kotlin.comparisons.compareValues

import lab.italkutalk.data.study.StudyVocabularyListRes

class SpellCorrectDayDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as StudyVocabularyListRes.List).spellCorrectDay,
        (a as StudyVocabularyListRes.List).spellCorrectDay)
}
