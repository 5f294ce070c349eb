package lab.italkutalk.tool

/**
 * Starts empty, so a lookup before any entry is added returns null.
 */
val STCharactersMap = mutableMapOf<String, String>()
val STPhrasesMap = mutableMapOf<String, String>()
val TSCharactersMap = mutableMapOf<String, String>()
val TSPhrasesMap = mutableMapOf<String, String>()
