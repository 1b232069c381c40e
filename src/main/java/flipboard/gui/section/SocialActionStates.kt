/*
 * Bundles one ActionState per social action, each replaceable through the constructor, plus the
 * source service type held as Compose state; the short accessors return the very same instances as
 * the constructor properties.
 */
package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SocialActionStates(
val likeState: ActionState = ActionState(),
val commentState: ActionState = ActionState(),
val flipState: ActionState = ActionState(),
val shareState: ActionState = ActionState(),
val externalRepostState: ActionState = ActionState(),
val mastodonBoostState: ActionState = ActionState()
) {
    /**
     * Starts as FLIPBOARD; since it is snapshot state, composables reading it recompose when it is
     * reassigned.
     */
    var sourceType by mutableStateOf(ServiceType.FLIPBOARD)

    val like: ActionState get() = likeState
    val comment: ActionState get() = commentState
    val flip: ActionState get() = flipState
    val share: ActionState get() = shareState
    val externalRepost get() = externalRepostState
}
