/*
 * Bundles brand safety targeting sets and the first content URL, plus shared regexes for cleaning
 * text.
 */
package ads.reporting

data class BrandSafetyTargetingKeys(
    val tags: Set<String>,
    val keywords: Set<String>,
    val adjacentTopics: Set<String>,
    val contentUrls: Set<String>,
    val firstContentUrl: String?,
    val isFirstUrlClean: Boolean?
) {
    companion object {
        val whitespaceRegex = "\\s+".toRegex()
        /**
         * Matches a leading or trailing run of non-word characters, or a trailing possessive 's.
         */
        val trimRegex = "^[^\\w]+|[^\\w]+\$|['\u2019]+s\$".toRegex()
    }
}
