package flipboard.model

/**
 * One edition of the content guide; currentEdition marks the one in use.
 */
class ConfigEdition {
    var displayName: String? = null
    var language: String = ""
    var locale: String = ""
    var currentEdition: Boolean = false
}
