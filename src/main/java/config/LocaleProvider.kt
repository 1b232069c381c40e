package config

/**
 * The language and country group sent with every content API request.
 */
interface LocaleProvider {
    fun getLanguage(): String

    fun getCountryGroup(): String
}
