package ads2

/**
 * Names of fediverse services.
 */
object FediverseServices {
    /**
     * Membership in a Set<String> uses exact string equality.
     */
    val serviceNames: Set<String> = setOf(
        "activity",
        "pixelfed",
        "mastodon",
    )
}
