package config

/**
 * The screen size and layout variant sent with every content API request.
 */
interface DisplayConfigProvider {
    fun getScreenSize(): String

    fun getVariant(): String
}
