package flipboard.service

/**
 * Client features the ad code asks about by name. Each one reads the app's feature check
 * (flipboard.gui.FeatureFlags) on every call.
 */
object FeatureFlags {

    class Feature internal constructor(private val check: () -> Boolean) {
        val isEnabled: Boolean
            get() = check()
    }

    /** Whether video ads may play by themselves. */
    val autoplay = Feature { flipboard.gui.FeatureFlags.isEnabled() }
}
