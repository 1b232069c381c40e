/*
 * Pairs an action type with its callback on a nullable commentary.
 */
package commentary

import com.flipboard.data.models.Commentary

data class OverflowMenuOption(val optionType: ItemAction, val onAction: ((Commentary?) -> Unit))
