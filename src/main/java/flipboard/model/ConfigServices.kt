package flipboard.model

/**
 * The services.json file.
 */
class ConfigServices(
    val services: List<ConfigService> = emptyList()
)
