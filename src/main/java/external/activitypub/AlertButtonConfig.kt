/*
 * Pairs an alert button's label with the action run when it is clicked.
 */
package external.activitypub

internal data class AlertButtonConfig(
    val label: String,
    val onClick: () -> Unit,
)
