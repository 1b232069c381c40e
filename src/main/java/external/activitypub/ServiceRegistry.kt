/*
 * Maps each supported service id to its fixed configuration; only a "pixelfed" entry exists, so
 * any other id looks up to null.
 */
package external.activitypub

import flipboard.core.R

object ServiceRegistry {
    private val SERVICES = mapOf(
        "pixelfed" to ServiceConfiguration(
            id = "pixelfed",
            logoResId = R.drawable.logo_pixelfed,
            colorResId = R.color.pixelfed_yellow,
            placeholder = "e.g. pixelfed.social",
            helpText = "If you do not have a Pixelfed account, click <a href=\"https://pixelfed.org/how-to-join\">here</a> to create one.",
            loginOpenedFrom = "service_connect_pixelfed"
        )
    )

    /**
     * Returns the same map on every call.
     */
    fun getServices(): Map<String, ServiceConfiguration> = SERVICES
}
