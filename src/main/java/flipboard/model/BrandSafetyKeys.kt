package flipboard.model

import java.util.regex.Pattern

/** The domains and, per language, the keywords that make content unsafe next to an ad. */
class BrandSafetyKeys {
    var domains: List<String> = emptyList()
    var keywords: Map<String, List<String>>? = null

    /** One pattern that matches any keyword of [language] as a whole word, or null if it has none. */
    fun getRegexForLanguage(language: String): Pattern? {
        val words = keywords?.get(language)?.takeIf { it.isNotEmpty() } ?: return null
        return Pattern.compile(words.joinToString("|", "\\b(", ")\\b") { Pattern.quote(it) }, Pattern.CASE_INSENSITIVE)
    }
}
