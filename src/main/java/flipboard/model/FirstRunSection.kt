package flipboard.model

/**
 * A section offered or added at first launch.
 */
class FirstRunSection(
    val remoteid: String? = null,
    val title: String? = null
)
