package flipboard.gui.search

/**
 * Tells whether a search term names an account on a social network, such as a fediverse handle
 * "@name@server.social" or "name@server.social", so that search opens on the social tab.
 */
class SocialSearchDetector {

    fun isSocialQuery(searchTerm: String): Boolean = HANDLE.matches(searchTerm.trim())

    companion object {
        private val HANDLE = Regex("^@?[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$")

        @JvmStatic
        val instance = SocialSearchDetector()
    }
}
