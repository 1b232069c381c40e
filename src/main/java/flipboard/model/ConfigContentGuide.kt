package flipboard.model

/**
 * The content guide file: the editions one can choose and the folders of sections of the current one.
 */
class ConfigContentGuide(
    val editions: List<ConfigEdition> = emptyList(),
    val sections: List<ConfigFolder> = emptyList()
)
