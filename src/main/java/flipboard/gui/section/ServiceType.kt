/*
 * Groups service ids by exact, case-sensitive match; any unlisted id falls back to FLIPBOARD.
 */
package flipboard.gui.section

enum class ServiceType {
    FLIPBOARD,
    EXTERNAL,
    MASTODON;

    companion object {
        fun fromServiceId(serviceId: String): ServiceType = when (serviceId) {
            "mastodon", "activity" -> MASTODON
            "bluesky", "pixelfed" -> EXTERNAL
            else -> FLIPBOARD
        }
    }
}
