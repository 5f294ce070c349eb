/*
 * Orders vocabulary entries by spellCorrectDay, smallest first; both arguments are cast to
 * StudyVocabularyListRes.List, so other types throw.
 */
package lab.italkutalk.fragment.video.study

import kotlin.comparisons.compareValues

import lab.italkutalk.data.study.StudyVocabularyListRes

class SpellCorrectDayAscending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as StudyVocabularyListRes.List).spellCorrectDay,
        (b as StudyVocabularyListRes.List).spellCorrectDay)
}
